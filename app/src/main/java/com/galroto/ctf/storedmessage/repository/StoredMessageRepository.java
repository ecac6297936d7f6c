/*
 * Persistence contract for queued stored messages: create one from raw bytes, read or delete one
 * by string id, count a queue, and list up to a given number of messages per queue.
 */
package com.galroto.ctf.storedmessage.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.storedmessage.StoredMessageData;
import com.galroto.ctf.storedmessage.StoredMessage;

import java.util.List;

public interface StoredMessageRepository
{
    StoredMessage create(String queue, byte[] content);

    StoredMessage findById(String id) throws NoSuchObjectException;

    StoredMessageData get(String id);

    void remove(String id) throws NoSuchObjectException;

    int getStoredMessagesCount(String queue);

    List<StoredMessageData> getStoredMessagesContent(String queue, int count);
}
