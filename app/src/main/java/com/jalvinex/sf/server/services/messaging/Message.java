package com.jalvinex.sf.server.services.messaging;

import java.io.Serializable;

/**
 * A message sent through a {@link MessageTransport}. Messages are stored with digest entries, so
 * they are serializable.
 */
public interface Message extends Serializable {

    /**
     * @return the title (subject) of the message
     */
    String getTitle();

    /**
     * @return the plain text body of the message
     */
    String getBody();
}
