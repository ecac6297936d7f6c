/*
 * Stores message bodies under a queue name and returns a GuidKey for each one. Messages are then
 * listed or counted per queue, and read or deleted by that key.
 */
package com.galroto.ctf.storedmessage.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.storedmessage.StoredMessageData;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.storedmessage.MessageDeserializationException;
import com.jalvinex.sf.server.services.storedmessage.MessageSerializationException;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.List;

/**
 * Local business interface of the StoredMessageServiceImpl session bean.
 */
public interface StoredMessageService {

    String status(ServiceMetaData smd) throws SfApplicationException;

    /**
     * The Object body is turned into stored form here, so this method declares
     * MessageSerializationException, while reading it back in getStoredMessageData declares
     * MessageDeserializationException.
     */
    GuidKey createStoredMessage(String queueName, Object messageBody) throws MessageSerializationException;

    /**
     * Returns 0 when no message has been created for the queue through this instance.
     */
    long getLastMessageTime(String messageQueueName);

    /**
     * maxResults caps how many of the queue's messages come back.
     */
    List<StoredMessageData> getStoredMessages(String queueName, int maxResults);

    StoredMessageData getStoredMessageData(GuidKey messageId) throws NoSuchObjectException,
            MessageDeserializationException;

    void deleteStoredMessage(GuidKey messageId) throws NoSuchObjectException;

    int getStoredMessagesCount(String queueName);
}
