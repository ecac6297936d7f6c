package com.galroto.ctf.storedmessage.service;

/**
 * Remote business interface of the StoredMessageServiceImpl session bean; it offers the same methods as the
 * local view {@link StoredMessageService}.
 */
public interface StoredMessageServiceRemote extends StoredMessageService {
}
