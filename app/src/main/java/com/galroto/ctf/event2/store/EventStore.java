package com.galroto.ctf.event2.store;

import com.galroto.ctf.dataobject.storedmessage.StoredMessageData;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.storedmessage.MessageSerializationException;

import java.util.List;

/**
 * The EventStore interface provides services that allow the CTF Event execution
 * mechanism to store messages that are to be asynchronously executed.
 * 
 */
public interface EventStore {

    /**
     * Queue name for Event2 messages, kept apart from EventConfiguration.EVENT_QUEUE
     * ("EventQueue").
     */
    public static final String EVENT2_QUEUE = "Event2Queue";

    /**
     * Lists all event messages found in the Store
     * 
     * @return a List of StoredMessageData objects reflecting the Stored messages
     */
    public List<StoredMessageData> listEvents();

    /**
     * Adds a message to be stored until removed from the Store.
     * 
     * @param event an Event2 object to be stored
     * @return String object representing the key in the store reflecting the storedEvent
     * @throws MessageSerializationException
     */
    public String storeEvent(Event2 event) throws MessageSerializationException;

    /**
     * Removes the indicated message if it resides in the store.
     * 
     * @param messageKey
     */
    public void deleteEvent(String messageKey);
}
