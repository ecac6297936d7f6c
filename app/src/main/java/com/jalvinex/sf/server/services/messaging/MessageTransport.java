package com.jalvinex.sf.server.services.messaging;

import com.jalvinex.sf.server.types.ProjectKey;

/**
 * A way of delivering messages (e.g. email, or queuing into digests). The messaging service loads
 * the transports deployed in the registry and picks the one a destination names.
 */
public interface MessageTransport {

    /**
     * Sends a message to one destination.
     *
     * @return the id the transport gave the message, or null
     */
    String sendMessage(Message m, MessageSource s, MessageDestination d)
        throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException;

    /**
     * Sends a message to several destinations of this transport.
     *
     * @return the id the transport gave the message, or null
     */
    String sendMessage(Message m, MessageSource s, MessageDestination[] d)
        throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException;

    /**
     * @return true if the destination must not receive messages
     */
    boolean isDestinationBlacklisted(MessageDestination d) throws InvalidMessageDestinationException;

    /**
     * Stops messages to the destination.
     */
    void blacklistDestination(MessageDestination d) throws InvalidMessageDestinationException;

    /**
     * Lets messages to the destination through again.
     */
    void unblacklistDestination(MessageDestination d) throws InvalidMessageDestinationException;

    /**
     * @param key the name of a configuration parameter of the transport, e.g. "mail.smtp.host"
     * @return its value, or null
     */
    String getParameter(String key);

    /**
     * @param username a user
     * @return the destination of that user
     */
    MessageDestination createUserDestination(String username);

    /**
     * @param email the address of someone who is not a user
     * @return the destination of that address
     */
    MessageDestination createGuestDestination(String email);

    /**
     * @param username the user the message is sent for; null for the system
     * @param projectKey the project the message is about
     * @param application the application the message comes from
     * @return the source of such a message
     */
    MessageSource createSource(String username, ProjectKey projectKey, String application);

    /**
     * @return the source of messages sent by the system itself
     */
    MessageSource createSystemSource();
}
