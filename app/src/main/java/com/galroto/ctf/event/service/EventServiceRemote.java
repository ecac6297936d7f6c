package com.galroto.ctf.event.service;

/**
 * Remote business interface of the EventServiceImpl session bean; it offers the same methods as the
 * local view {@link EventService}.
 */
public interface EventServiceRemote extends EventService {
}
