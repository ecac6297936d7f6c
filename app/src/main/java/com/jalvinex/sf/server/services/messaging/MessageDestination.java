package com.jalvinex.sf.server.services.messaging;

import java.io.Serializable;

/**
 * A recipient of a message, in the form the transport named by {@link #getTransportMethod()}
 * understands. The string value identifies the recipient within its transport (e.g. an email
 * address); it is what the destination blacklist stores.
 */
public interface MessageDestination extends Serializable {

    /**
     * @return the name of the transport this destination belongs to
     */
    String getTransportMethod();

    /**
     * @return the recipient as a string, e.g. the email address
     */
    String stringValue();
}
