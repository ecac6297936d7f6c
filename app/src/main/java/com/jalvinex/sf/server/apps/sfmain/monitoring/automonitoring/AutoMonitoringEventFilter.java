package com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring;

/**
 * The filter the auto-monitoring listener is registered with: it passes the object events that
 * trigger auto-monitoring.
 */
public class AutoMonitoringEventFilter extends AbstractAutoMonitoringEventFilter {
}
