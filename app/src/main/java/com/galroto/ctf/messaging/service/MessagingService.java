/*
 * Local EJB business interface for messaging: sending ready-made or templated messages to users,
 * user lists or a bare name and address; keeping a per-user digest of messages by project and
 * application; keeping an email blacklist; and managing messaging templates and the broadcast
 * messages stored as templates. Most methods end with UserSessionKey varargs, so a caller may pass
 * zero, one or several keys; getBroadcastMessageCanBeHidden, getBlacklistedCache,
 * addAddressToBlacklist, deleteAddressFromBlacklist and the three digest methods take none. Digest
 * entries come back from getMessagesFromDigest as DigestEntryWrapper objects carrying the stored
 * entry id, and clearDigestEntries takes those same wrappers, so entries are read first and then
 * cleared with what was read.
 */
package com.galroto.ctf.messaging.service;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.messaging.ejb.DigestEntryWrapper;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageTransportException;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Local business interface of the MessagingServiceImpl session bean.
 */
public interface MessagingService {

    /**
     * Takes nothing but the session keys, so what gets suppressed is not narrowed here to any
     * recipient, message or template.
     */
    void suppressMessages(UserSessionKey... sessionKey);

    void unsuppressMessages(UserSessionKey... sessionKey);

    /**
     * Return the transport definition corresponding to a given transport name.
     *
     * @throws InvalidMessageTransportException -
     *                                          if the transport's name cannot be found
     */
    MessageTransport getMessageTransport(String transport, UserSessionKey... sessionKey)
            throws InvalidMessageTransportException;

    /**
     * Sends a message using a transport specified by the destination.
     */
    Map sendMessage(Message m, MessageSource s, MessageDestination d, UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException;

    /**
     * Unlike the sendTemplated overloads it declares no checked exceptions, and it returns a Map
     * as sendMessage does; the recipient is given by username plus an isGuest flag rather than by
     * UserDO.
     */
    Map sendTemplatedEmailTransportSystemSourceMessage(String templateName, Map context, Map metaData,
            MimeAttachment[] mimeAttachments, Locale locale, boolean isGuest, String username, Map messageProperty,
            UserSessionKey... sessionKey);

    /**
     * Sends a message using a transport specified by the destination.
     */
    Map sendMessage(Message m, MessageSource s, MessageDestination[] d, UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException;

    /**
     * Checks for an SMTP email message
     *
     * @return true if we can reach the email server
     */
    boolean isEmailServerReachable(UserSessionKey... sessionKey);

    /**
     * Takes a TextMessage already built, so no template is looked up, and it declares the same
     * three exceptions as sendMessage.
     */
    void sendUserEmail(UserDO user, TextMessage message, MessageSource source, UserSessionKey... sessionKey)
            throws InvalidMessageSourceException, CouldNotSendMessageException, InvalidMessageDestinationException;

    /**
     * Recipients come as a UserList here, while later overloads take a UserDO array or a single
     * UserDO.
     */
    void sendSystemEmail(UserList users, String templateName, Map templateContext, UserSessionKey... sessionKey)
            throws TemplateDisabledException;

    /**
     * The UserList overloads that follow each add one argument to the previous one: attachments,
     * then message properties, then a MessageSource.
     */
    void sendTemplatedSystemEmail(UserList users, String templateName, Map templateContext,
            MimeAttachment[] attachments, UserSessionKey... sessionKey) throws TemplateDisabledException;

    void sendTemplatedSystemEmail(UserList users, String templateName, Map templateContext,
            MimeAttachment[] attachments, Map messageProperties, UserSessionKey... sessionKey)
            throws TemplateDisabledException;

    void sendTemplatedSystemEmail(UserList users, String templateName, Map templateContext,
            MimeAttachment[] attachments, Map messageProperties, MessageSource source, UserSessionKey... sessionKey)
            throws TemplateDisabledException;

    /**
     * The one overload addressed by raw full name and email with an explicit Locale, for a
     * recipient who has no UserDO.
     */
    void sendTemplatedSystemEmail(String fullName, String email, String templateName, Map templateContext,
            MimeAttachment[] attachments, Locale locale, UserSessionKey... sessionKey) throws TemplateDisabledException;

    /**
     * Same growing set of extra arguments as the UserList overloads, with the recipients given as
     * a UserDO array.
     */
    void sendTemplatedSystemEmail(UserDO[] recipients, String templateName, Map templateContext,
            MimeAttachment[] attachments, UserSessionKey... sessionKey) throws TemplateDisabledException;

    void sendTemplatedSystemEmail(UserDO[] recipients, String templateName, Map templateContext,
            MimeAttachment[] attachments, Map messageProperties, UserSessionKey... sessionKey)
            throws TemplateDisabledException;

    void sendTemplatedSystemEmail(UserDO[] recipients, String templateName, Map templateContext,
            MimeAttachment[] attachments, Map messageProperties, MessageSource source, UserSessionKey... sessionKey)
            throws TemplateDisabledException;

    /**
     * Send all the digest messages that are stored in DigestEntryDO
     */
    void sendAllDigestMessages(UserSessionKey... sessionKey);

    /**
     * Has exactly the same parameter list as the next sendTemplatedApplicationEmail; the project
     * and application name are the same pair that DigestEntry stores with each entry.
     */
    void sendSystemEmail(UserDO[] recipients, String templateName, Map templateContext, MimeAttachment[] attachments,
            ProjectKey project, String applicationName, UserSessionKey... sessionKey) throws TemplateDisabledException;

    void sendTemplatedApplicationEmail(UserDO[] recipients, String templateName, Map templateContext,
            MimeAttachment[] attachments, ProjectKey project, String applicationName, UserSessionKey... sessionKey)
            throws TemplateDisabledException;

    /**
     * Adds a MessageSource to the previous overload; the shorter forms leave the source to the
     * implementation.
     */
    void sendTemplatedApplicationEmail(UserDO[] recipients, String templateName, Map templateContext,
            MimeAttachment[] attachments, ProjectKey project, String applicationName, MessageSource source,
            UserSessionKey... sessionKey) throws TemplateDisabledException;

    /**
     * Single-recipient form; the same shape as the UserDO array form that follows.
     */
    void sendTemplatedSystemEmail(UserDO recipient, String templateName, Map templateContext,
            UserSessionKey... sessionKey) throws TemplateDisabledException;

    /**
     * Same parameter list as sendSystemEmail(UserDO[], String, Map, UserSessionKey...) below.
     */
    void sendTemplatedSystemEmail(UserDO[] recipients, String templateName, Map templateContext,
            UserSessionKey... sessionKey) throws TemplateDisabledException;

    void sendSystemEmail(UserDO[] recipients, String templateName, Map templateContext, UserSessionKey... sessionKey)
            throws TemplateDisabledException;

    /**
     * Is the given email address blacklisted?
     */
    boolean isEmailAddressBlacklisted(String emailAddress, UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException;

    /**
     * Takes the address as a String; addAddressToBlacklist and deleteAddressFromBlacklist below
     * take a MessageDestination and no session keys instead.
     */
    void blacklistEmailAddress(String emailAddress, UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException;

    void unblacklistEmailAddress(String emailAddress, UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException;

    /**
     * Stores a broadcaster message.
     */
    void storeBroadcastMessage(String name, String message, boolean canBeHidden, UserSessionKey... sessionKey);

    /**
     * Clears a previously stored broadcast message.
     */
    void removeBroadcastMessage(String name, UserSessionKey... sessionKey);

    /**
     * Gets the stored broadcaster message.
     */
    MessagingTemplateDO getBroadcastMessageTemplateDO(String name, UserSessionKey... sessionKey);

    /**
     * Returns whether the stored broadcaster message can be hidden by the user.
     */
    Boolean getBroadcastMessageCanBeHidden(String name);

    /**
     * Each argument matches a MessagingTemplate column of the same name.
     * ObjectAlreadyExistsException is declared for a template that already exists, and locale is
     * passed as a String like the entity column.
     */
    MessagingTemplateDO createMessagingTemplate(String name, String locale, String description, String titleTemplate,
            String bodyTemplate, boolean canBeHidden, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException;

    /**
     * Declares VersionMismatchException; the entity's version column has no JPA locking, so that
     * check is not done by the persistence provider.
     */
    void setMessagingTemplateData(MessagingTemplateDO templateDO, UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException;

    /**
     * Declares no checked exceptions, not even NoSuchObjectException for an unknown key.
     */
    void deleteMessagingTemplate(MessagingTemplateKey templateKey, UserSessionKey... sessionKey);

    /**
     * Three lookups follow: by key, by name and Locale, and by name alone. Each can throw
     * TemplateDisabledException as well as NoSuchObjectException, so a template that exists may
     * still be refused.
     */
    MessagingTemplateDO getMessagingTemplateData(MessagingTemplateKey templateKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, TemplateDisabledException;

    MessagingTemplateDO getMessagingTemplateData(String templateName, Locale locale, UserSessionKey... sessionKey)
            throws NoSuchObjectException, TemplateDisabledException;

    MessagingTemplateDO getMessagingTemplateData(String templateName, UserSessionKey... sessionKey)
            throws NoSuchObjectException, TemplateDisabledException;

    /**
     * Builds a TextMessage from a template without sending it; username and timeZone come as plain
     * Strings.
     */
    TextMessage getTextMessageFromTemplate(String templateName, Map context, Map metaData, MimeAttachment[] attachments,
            Locale locale, String username, String timeZone, UserSessionKey... sessionKey) throws NoSuchObjectException,
            TemplateDisabledException;

    /**
     * warnDays is a plain int count passed in by the caller.
     */
    void sendWarningMessage(UserDO userToBeMailed, int warnDays, UserSessionKey... sessionKey);

    void sendLockedMessage(UserDO userToBeMailed, UserSessionKey... sessionKey);

    void sendExpiryMessage(UserDO userToBeMailed, UserSessionKey... sessionKey);

    /**
     * Subject and content are given directly, so no template is involved, and no checked exception
     * is declared.
     */
    void sendEmailToUsers(String subject, String content, UserList recipients, UserSessionKey... sessionKey);

    /**
     * The only send method here that declares InvalidUsernameException and MessagingException.
     */
    void sendWelcomeEmail(String username, UserSessionKey... sessionKey) throws InvalidUsernameException,
            MessagingException;

    /**
     * Returns a raw Collection for one transport name and takes no session keys.
     */
    Collection getBlacklistedCache(String transport);

    void addAddressToBlacklist(MessageDestination d);

    /**
     * Declares InvalidMessageDestinationException, while addAddressToBlacklist declares no checked
     * exception.
     */
    void deleteAddressFromBlacklist(MessageDestination d) throws InvalidMessageDestinationException;

    /**
     * Add message to the digest entry
     *
     * @param userKey - key to the user that will receive the delayed message
     * @param s       - source of the message
     * @param project - key to the project
     * @param m       - message to be posted
     */
    void addToDigest(UserKey userKey, MessageSource s, ProjectKey project, String application, Message m);

    /**
     * Get the messages for the digest entries
     *
     * @param userKey - key to the user the digest should be sent to
     * @param project - key to the project
     * @return array of digest entries
     */
    DigestEntryWrapper[] getMessagesFromDigest(UserKey userKey, ProjectKey project);

    /**
     * Clear the digest entries
     */
    void clearDigestEntries(DigestEntryWrapper [] digestObjects);
}
