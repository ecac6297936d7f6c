package com.galroto.ctf.messaging.service;

/**
 * Remote business interface of the MessagingServiceImpl session bean; it offers the same methods as the
 * local view {@link MessagingService}.
 */
public interface MessagingServiceRemote extends MessagingService {
}
