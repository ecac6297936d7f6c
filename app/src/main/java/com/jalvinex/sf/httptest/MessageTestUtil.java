package com.jalvinex.sf.httptest;

import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import junit.framework.Assert;

/**
 * Helpers of the HTTP tests for the mail the server sends. In mail debug mode the server keeps
 * outgoing messages instead of sending them; the tests switch that mode, empty the kept
 * messages and read them.
 */
public final class MessageTestUtil {

    private MessageTestUtil() {
    }

    /**
     * @return true if the server keeps outgoing messages instead of sending them
     */
    public static boolean isMailDebugModeEnabled() {
        return HttpTestUtil.getTestSupportService().isMailDebugModeEnabled(
                new UserSessionKey[] { HttpTestUtil.getSessionKey() });
    }

    /**
     * Switches mail debug mode on or off.
     */
    public static void setMailDebugMode(boolean enabled) {
        HttpTestUtil.getTestSupportService().setMailDebugMode(enabled,
                new UserSessionKey[] { HttpTestUtil.getSessionKey() });
    }

    /**
     * Empties the list of messages the server kept.
     */
    public static void clearMessageList() {
        HttpTestUtil.getTestSupportService().clearMessageList(new UserSessionKey[] { HttpTestUtil.getSessionKey() });
    }

    /**
     * The messages the server kept in mail debug mode, oldest first.
     *
     * @return the messages, as MIME parts
     * @throws UnsupportedOperationException always: the test support service of the server offers
     *             no way to read the kept messages
     */
    public static List<MimeBodyPart> getMessageList() {
        throw new UnsupportedOperationException(
                "The server's test support service gives no access to the messages kept in mail debug mode");
    }

    /**
     * @param message a message
     * @return its recipients, as in its "To" header, or "" if it has none
     * @throws IllegalStateException if the header cannot be read
     */
    public static String getMessageRecipients(MimeBodyPart message) {
        try {
            String recipients = message.getHeader("To", ", ");
            return (recipients == null) ? "" : recipients;
        } catch (MessagingException e) {
            throw new IllegalStateException("Unable to read the recipients of a message", e);
        }
    }

    /**
     * @param message a message
     * @return its subject, or "" if it has none
     * @throws IllegalStateException if the header cannot be read
     */
    public static String getMessageSubject(MimeBodyPart message) {
        try {
            String subject = message.getHeader("Subject", null);
            return (subject == null) ? "" : subject;
        } catch (MessagingException e) {
            throw new IllegalStateException("Unable to read the subject of a message", e);
        }
    }

    /**
     * @param message a message
     * @return its text
     * @throws IllegalStateException if the message or its content cannot be read
     */
    public static String getMessageBody(MimeBodyPart message) {
        try {
            Object content = message.getContent();
            return (content == null) ? "" : content.toString();
        } catch (MessagingException | IOException e) {
            throw new IllegalStateException("Unable to read the body of a message", e);
        }
    }

    /**
     * Fails unless the address is one of the message's recipients (compared without case).
     *
     * @param message a message
     * @param email the address
     * @throws IllegalStateException if the header cannot be read
     */
    public static void assertHasRecipient(MimeBodyPart message, String email) {
        String recipients = getMessageRecipients(message).toLowerCase();
        Assert.assertTrue("Message is not addressed to " + email + " (To: " + recipients + ")",
                email != null && recipients.contains(email.toLowerCase()));
    }
}
