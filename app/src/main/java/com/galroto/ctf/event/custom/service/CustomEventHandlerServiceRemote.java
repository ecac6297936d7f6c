package com.galroto.ctf.event.custom.service;

/**
 * Remote business interface of the CustomEventHandlerServiceImpl session bean; it offers the same methods as the
 * local view {@link CustomEventHandlerService}.
 */
public interface CustomEventHandlerServiceRemote extends CustomEventHandlerService {
}
