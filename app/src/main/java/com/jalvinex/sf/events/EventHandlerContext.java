package com.jalvinex.sf.events;

import java.util.Map;

/**
 * The services the server offers a custom event handler while it handles an event.
 */
public interface EventHandlerContext {

    /**
     * @param apiVersion the API version of the data objects, e.g. "6.2"
     * @return the object as it was before the event, in that API version, or null if the event
     *         has none
     * @throws Exception if the object cannot be given in that version
     */
    Object getOriginalData(String apiVersion) throws Exception;

    /**
     * @param apiVersion the API version of the data objects, e.g. "6.2"
     * @return the object as it is after the event, in that API version, or null if the event has
     *         none
     * @throws Exception if the object cannot be given in that version
     */
    Object getUpdatedData(String apiVersion) throws Exception;

    /**
     * Queues a mail for delivery.
     *
     * @param fromName the sender's name; blank for the site administrator
     * @param fromEmail the sender's address; blank for the site's address
     * @param toName the recipient's name; blank for the part of the address before "@"
     * @param toEmail the recipient's address
     * @param subject the subject
     * @param body the text
     * @param metaData extra values of the message, may be null
     * @return true if the mail was queued, false if the address, the subject or the body is
     *         missing
     */
    boolean sendEmail(String fromName, String fromEmail, String toName, String toEmail, String subject,
            String body, Map metaData);

    /**
     * @return a token that logs the handler's user in once through the API
     * @throws Exception if no token can be had
     */
    String getOneTimeToken() throws Exception;

    /**
     * @return the key the integrated applications share with the server
     */
    String getIntegratedAppSharedKey();
}
