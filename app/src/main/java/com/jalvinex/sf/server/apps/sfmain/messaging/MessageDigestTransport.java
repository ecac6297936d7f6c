/*
 * Queues messages into per-user digests instead of delivering them, and later sends one combined
 * message per user and project through a different transport. sendMessage resolves the destination
 * string to a user, then stores the message, its source, project key and application as a digest
 * entry for that user. sendMessageAndPurgeDigest reads those entries back and has
 * MessageDigestUtil render them into a single message. It delivers that message through the
 * transport named by the destination, using that transport's system source, and then clears the
 * entries it read.
 */
package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.messaging.ejb.DigestEntryWrapper;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.EmailSource;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageTransportException;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageDigestDestination;
import com.jalvinex.sf.server.services.messaging.MessageDigestSource;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserKey;

public class MessageDigestTransport extends AbstractMessageTransport {

    /**
     * Set once per instance and used by sendMessage and getDigestEntryCount;
     * sendMessageAndPurgeDigest looks up its own local service instead.
     */
    private MessagingService messagingService = ServiceUtil.getMessagingService();

    /**
     * Passed to the superclass constructor and returned by getTransportName.
     */
    public static final String TRANSPORT_NAME = "MessageDigestTransport";

    public MessageDigestTransport() {
        super(TRANSPORT_NAME);
    }

    public String sendMessage(Message m, MessageSource s, MessageDestination d)
        throws InvalidMessageDestinationException, InvalidMessageSourceException,
        CouldNotSendMessageException {

        // Only a MessageDigestDestination and a MessageDigestSource are accepted; any other type
        // fails these casts with ClassCastException, including the EmailSource that
        // createSystemSource returns.
        MessageDigestDestination dest = (MessageDigestDestination) d;
        MessageDigestSource src = (MessageDigestSource) s;

        // get user id from destination
        UserService userService = ServiceUtil.getUserService();
        try {
            // The destination string is resolved as a username through the cached lookup. An
            // unknown name raises InvalidUsernameException, which is rethrown unchecked below.
            User user = userService.getUserPOJOUsingCache(dest.stringValue());
            // Keyed by the user's id plus the source's project key and application; the stored
            // source is read back later to group entries by application.
            messagingService.addToDigest(new UserKey(user.getId()), src, src.getProjectKey(), src.getApplication(), m);
        }
        catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        // Returns null because nothing is delivered here; the message is only queued.
        return null;
    }

    public String sendMessage(Message m, MessageSource s, MessageDestination[] d)
        throws InvalidMessageDestinationException, InvalidMessageSourceException,
        CouldNotSendMessageException {

        // Each destination is queued on its own, and an empty array does nothing. An exception
        // stops the loop, but destinations handled before it stay queued.
        for (int i = 0; i < d.length; i++) {
            sendMessage(m, s, d[i]);
        }
        return null;
    }

    public MessageDestination createUserDestination(String username) {
        return new MessageDigestDestination(username);
    }

    public MessageDestination createGuestDestination(String email) {
        // The email becomes the destination string, which sendMessage then resolves as a username.
        return new MessageDigestDestination(email);
    }

    public MessageSource createSystemSource() {
        ConfigurationDO configDO = SfConfiguration.getConfiguration();
        // The sender name and address come from the system configuration.
        return new EmailSource(configDO.getSystemEmailName(), configDO.getSystemEmail());
    }

    public MessageSource createSource(String username, ProjectKey projectKey, String application) {
        // The username is ignored; only the project key and application are kept for digest
        // grouping.
        return new MessageDigestSource(projectKey, application);
    }

    public String getTransportName() {
        return TRANSPORT_NAME;
    }

    public int getDigestEntryCount(UserKey userKey, ProjectKey project) {
        DigestEntryWrapper[] entries = messagingService.getMessagesFromDigest(userKey, project);
        return entries.length;
    }

    public void sendMessageAndPurgeDigest(MessageDestination destination, UserDO userData, ProjectKey project) {
        MessagingService messagingService = ServiceUtil.getMessagingService();
        UserKey userKey = userData.key();
        DigestEntryWrapper[] entries = messagingService.getMessagesFromDigest(userKey, project);
        Message message = null;
        try {
            // If the digest template is disabled, the entries are cleared without sending
            // anything, so they do not build up.
            message = MessageDigestUtil.createMessageIgnoreAttachments(entries, userData.getLocale());
        }
        catch (TemplateDisabledException e1) {
            messagingService.clearDigestEntries(entries);
            return;
        }
            
        try {
            // Delivery goes through the transport named by the destination's transport method, not
            // through this digest transport, and the sender is that transport's system source.
            MessageTransport transport = messagingService.getMessageTransport(destination.getTransportMethod());
            MessageSource source = transport.createSystemSource();
            // Disabled users receive nothing, but their entries are still cleared at the end.
            if (!UserStatus.DISABLED.equals(userData.getStatus())) {
                messagingService.sendMessage(message, source, destination);
            }
        }
        catch (InvalidMessageDestinationException e) {
            // Send failures are rethrown unchecked before the clear step runs, so the entries stay
            // queued for a later attempt.
            throw new SfSystemException(e);
        }
        catch (InvalidMessageSourceException e) {
            throw new SfSystemException(e);
        }
        catch (CouldNotSendMessageException e) {
            throw new SfSystemException(e);
        }
        catch (InvalidMessageTransportException e) {
            throw new SfSystemException(e);
        }
        // Only the entries read at the start are cleared; entries queued while this method runs
        // are kept.
        messagingService.clearDigestEntries(entries);
    }
}
