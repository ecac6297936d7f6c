package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.event.ObjectEvent;

import java.util.Map;

/**
 * Prepares the monitoring message of an object event: monitoring picks a handler by the kind of
 * object (item, folder, project, team ...) and renders the message template with the context the
 * handler builds.
 */
public interface MonitoringHandler {

    /**
     * @param event the event monitored
     * @param defaultContext the values every monitoring message template gets (event, time, user,
     *        url ...)
     * @return the context of the message template: the default context with the values of the
     *         object added
     */
    Map getTemplateContext(ObjectEvent event, Map defaultContext);
}
