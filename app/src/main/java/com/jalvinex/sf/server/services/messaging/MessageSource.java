package com.jalvinex.sf.server.services.messaging;

import java.io.Serializable;

/**
 * The sender of a message, in the form the transport named by {@link #getTransportMethod()}
 * understands. Sources are stored with digest entries, so they are serializable.
 */
public interface MessageSource extends Serializable {

    /**
     * @return the name of the transport this source belongs to
     */
    String getTransportMethod();

    /**
     * @return a description of the source, for logs
     */
    String describeSource();
}
