package com.galroto.ctf.messaging.ejb;

import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageSource;

import java.io.Serializable;

/**
 * One pending entry of a user's message digest: the id of the stored entry with the message and
 * its source, read back from the store.
 */
public class DigestEntryWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final MessageSource messageSource;
    private final Message message;

    /**
     * @param id the id of the stored digest entry
     * @param messageSource the source of the message
     * @param message the message
     */
    public DigestEntryWrapper(String id, MessageSource messageSource, Message message) {
        this.id = id;
        this.messageSource = messageSource;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public Message getMessage() {
        return message;
    }
}
