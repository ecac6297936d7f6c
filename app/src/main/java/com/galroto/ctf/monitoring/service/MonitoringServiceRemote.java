package com.galroto.ctf.monitoring.service;

/**
 * Remote business interface of the MonitoringServiceImpl session bean; it offers the same methods as the
 * local view {@link MonitoringService}.
 */
public interface MonitoringServiceRemote extends MonitoringService {
}
