package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.messaging.NoOpMessageDestination;
import com.jalvinex.sf.server.services.messaging.NoOpMessageSource;
import com.jalvinex.sf.server.types.ProjectKey;

/**
 * Provides an dummy transport implementation that does not actually send messages or do anything on the part of the
 * system with respect to blacklisting.
 *
 */
public class NoOpMessageTransport implements MessageTransport {

    /**
     * Name of this transport
     */
    public static final String TRANSPORT_NAME = "NoOpMessageTransport";

    /**
     * Used to record the operations this transport only pretends to perform.
     */
    private static final Logger smLogger = Logger.getLogger(NoOpMessageTransport.class);

    public NoOpMessageTransport() {
    }

    /**
     * This method actually does not send the message, but just logs activity.
     *
     * @see com.jalvinex.sf.server.services.messaging.MessageTransport#sendMessage(com.jalvinex.sf.server.services.messaging.Message, com.jalvinex.sf.server.services.messaging.MessageSource, com.jalvinex.sf.server.services.messaging.MessageDestination)
     */
    public String sendMessage(Message m, MessageSource s, MessageDestination d) throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException {
        // Only the source and destination are logged, through their toString; the message content
        // is not.
        smLogger.info("Sending NoOp message from " + s + " to " + d);
        return null;
    }

    /**
     * This method does not send the message and does nothing.
     *
     * @see com.jalvinex.sf.server.services.messaging.MessageTransport#sendMessage(com.jalvinex.sf.server.services.messaging.Message, com.jalvinex.sf.server.services.messaging.MessageSource, MessageDestination[])
     */
    public String sendMessage(Message m, MessageSource s, MessageDestination[] d) throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException {
        // Unlike the single-destination form, this does not even log.
        return null;
    }

    /**
     * This method just returns false.
     *
     * @see com.jalvinex.sf.server.services.messaging.MessageTransport#isDestinationBlacklisted(com.jalvinex.sf.server.services.messaging.MessageDestination)
     */
    public boolean isDestinationBlacklisted(MessageDestination d) throws InvalidMessageDestinationException {
        // Nothing is ever blacklisted here, so every destination passes blacklist checks.
        return false;
    }

    /**
     * This method actually does not blacklist the destination, but just logs activity.
     *
     * @see com.jalvinex.sf.server.services.messaging.MessageTransport#blacklistDestination(com.jalvinex.sf.server.services.messaging.MessageDestination)
     */
    public void blacklistDestination(MessageDestination d) throws InvalidMessageDestinationException {
        smLogger.info("Blacklisting destination on NoOp transport: " + d);
    }

    /**
     * This method actually does not unblacklist the destination, but just logs activity.
     *
     * @see com.jalvinex.sf.server.services.messaging.MessageTransport#unblacklistDestination(com.jalvinex.sf.server.services.messaging.MessageDestination)
     */
    public void unblacklistDestination(MessageDestination d) throws InvalidMessageDestinationException {
        smLogger.info("Unblacklisting destination on NoOp transport: " + d);
    }

    /**
     * Always return null.
     *
     * @see com.jalvinex.sf.server.services.messaging.MessageTransport#getParameter(String)
     */
    public String getParameter(String key) {
        // This transport has no configuration parameters.
        return null;
    }

    public MessageDestination createUserDestination(String username) {
        return new NoOpMessageDestination(username);
    }

    public MessageDestination createGuestDestination(String email) {
        return new NoOpMessageDestination(email);
    }

    /**
     * A user source carries the username, but createSource does not use it.
     */
    public MessageSource createUserSource(String username) {
        return new NoOpMessageSource(username);
    }

    /**
     * Username, project and application are ignored; every source equals the system source.
     */
    public MessageSource createSource(String username, ProjectKey projectKey, String application) {
        return createSystemSource();
    }

    public MessageSource createSystemSource() {
        // The system source always uses the fixed name "admin".
        return new NoOpMessageSource("admin");
    }

    public String getTransportName() {
        return TRANSPORT_NAME;
    }

}
