package com.galroto.ctf.tracker.service;

/**
 * Remote business interface of the TrackerServiceImpl session bean; it offers the same methods as the
 * local view {@link TrackerService}.
 */
public interface TrackerServiceRemote extends TrackerService {
}
