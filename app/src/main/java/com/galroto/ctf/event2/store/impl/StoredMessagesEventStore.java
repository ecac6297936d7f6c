package com.galroto.ctf.event2.store.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.storedmessage.StoredMessageData;
import com.galroto.ctf.event2.store.EventStore;
import com.galroto.ctf.storedmessage.service.StoredMessageService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.storedmessage.MessageSerializationException;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.List;

public class StoredMessagesEventStore implements EventStore {

    private static Logger smLogger = Logger.getLogger(StoredMessagesEventStore.class);

    /**
     * List events persisted in the repository
     */
    public List<StoredMessageData> listEvents() {
        StoredMessageService storedMessageService = ServiceUtil.getStoredMessageService();
        return storedMessageService.getStoredMessages("Event2Queue", 0);
    }

    /**
     * Delete persisted event by key, retrying while the stored message is not found
     * 
     * @param storedKey guid of the stored message
     */
    public void deleteEvent(String storedKey) {
        final StoredMessageService storedMessageService = ServiceUtil.getStoredMessageService();
        boolean deleted = false;
        NoSuchObjectException error = null;
        for (int i = 0; !deleted && i < 100; i++) {
            try {
                storedMessageService.deleteStoredMessage(new GuidKey(storedKey));
                deleted = true;
                error = null;
            } catch (NoSuchObjectException e) {
                error = e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    smLogger.warn(e1.getMessage(), e1);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (error != null) {
            smLogger.warn(error.getMessage(), error);
        }
    }

    /**
     * Saves the event as a stored message in the event queue.
     * 
     * @param event event to store
     * @return guid of the stored message
     */
    public String storeEvent(Event2 event) throws MessageSerializationException {
        StoredMessageService storedMessageService = ServiceUtil.getStoredMessageService();
        final GuidKey storedMessageKey = storedMessageService.createStoredMessage(
                "Event2Queue", event);
        return storedMessageKey.getGuid();
    }
}
