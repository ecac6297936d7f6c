/*
 * Sends each message as one SMTP mail. sendMessage rejects a non-e-mail source or destination,
 * drops blacklisted destinations using the base class's check, builds the mail through createMail
 * and createContent, which hand the body to EmailMimeMessage, and sends it over a fresh session
 * whose host and port come from getSessionProperties. Transport parameters are read once, on first
 * use, through getParameter. The factory methods turn usernames, guest addresses and the site
 * configuration into e-mail sources and destinations.
 */
package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.EmailDestination;
import com.jalvinex.sf.server.services.messaging.EmailSource;
import com.jalvinex.sf.server.services.messaging.GenericMessage;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.types.ProjectKey;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * The e-mail transport: sends each message as one mail over SMTP to the mail server that its
 * parameters "mail.smtp.host" and "mail.smtp.port" name (a system property "mail.smtp.port" has
 * priority over the parameter). The properties of a message are the headers of the mail. The
 * destinations are its recipients: the one destination is shown as the recipient, several are
 * blind copies (monitoring sends its batches so), and a message's displayed address (a mailing
 * list) is shown in their place. Destinations on the blacklist get nothing.
 */
public class EmailTransport extends AbstractMessageTransport {

    private static final Logger smLogger = Logger.getLogger(EmailTransport.class);

    public static final String TRANSPORT_NAME = "EmailTransport";

    public EmailTransport() {
        super(TRANSPORT_NAME);
    }

    public String sendMessage(Message m, MessageSource s, MessageDestination d)
            throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException {
        // Wrapping the single destination in an array means that, unless it is blacklisted, it
        // ends up as the one visible TO recipient.
        return sendMessage(m, s, new MessageDestination[] { d });
    }

    /**
     * @return the Message-ID of the mail, or null if every destination is blacklisted
     */
    public String sendMessage(Message m, MessageSource s, MessageDestination[] d)
            throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException {
        // The source is checked first, so a wrong source throws even when every destination would
        // have been blacklisted.
        if (!(s instanceof EmailSource)) {
            throw new InvalidMessageSourceException("Not an e-mail source: " + s);
        }
        List<Address> recipients = new ArrayList<Address>();
        for (int i = 0; i < d.length; i++) {
            // One non-e-mail destination anywhere in the array fails the whole call, and nothing
            // is sent to the others.
            if (!(d[i] instanceof EmailDestination)) {
                throw new InvalidMessageDestinationException("Not an e-mail destination: " + d[i],
                    d[i].getTransportMethod());
            }
            // Skipped destinations only thin the list: of three destinations with one blacklisted,
            // the other two still get the mail, as blind copies.
            if (isDestinationBlacklisted(d[i])) {
                smLogger.info("Not sending to the blacklisted address " + d[i].stringValue());
            } else {
                recipients.add(address(((EmailDestination) d[i]).getName(), d[i].stringValue()));
            }
        }
        // An empty destination array also ends here, before any session or connection is made.
        if (recipients.isEmpty()) {
            return null;
        }
        try {
            Session session = Session.getInstance(getSessionProperties());
            Address[] to = recipients.toArray(new Address[recipients.size()]);
            MimeMessage mail = createMail(session, (TextMessage) m, (EmailSource) s, to);
            Transport transport = session.getTransport("smtp");
            // The connection opens before sending, so a failure to connect is a MessagingException
            // and is reported as CouldNotSendMessageException below.
            transport.connect();
            try {
                // The envelope recipients are given explicitly, so the mail reaches them even when
                // the headers show a displayed address instead.
                transport.sendMessage(mail, to);
            } finally {
                // Closing in finally releases the connection even when sending fails.
                transport.close();
            }
            // saveChanges in createMail has already set the Message-ID header that is returned
            // here.
            return mail.getMessageID();
        } catch (MessagingException e) {
            throw new CouldNotSendMessageException("Unable to send the mail \"" + m.getTitle() + "\"", e);
        }
    }

    /**
     * Makes the mail of a message: the tree of body parts of a generic message, else its body with
     * its attachments. Text with multibyte characters goes in the site's multibyte character set.
     */
    static MimeMessage createMail(Session session, TextMessage text, EmailSource source, Address[] to)
            throws MessagingException, InvalidMessageDestinationException {
        MimeMessage mail = createContent(session, text);
        mail.setFrom(address(source.getName(), source.getEmail()));
        // The real recipients are then missing from the headers and appear only in the SMTP
        // envelope.
        if (text.getDisplayedToAddress() != null) {
            mail.setRecipient(RecipientType.TO, text.getDisplayedToAddress());
        } else {
            // With several recipients, BCC keeps each recipient from seeing the others.
            mail.setRecipients(to.length == 1 ? RecipientType.TO : RecipientType.BCC, to);
        }
        // Saving again updates the headers after From and the recipients were set on the already
        // saved mail.
        mail.saveChanges();
        return mail;
    }

    private static MimeMessage createContent(Session session, TextMessage text) throws MessagingException {
        String body = text.getBody() == null ? "" : text.getBody();
        // Only the body decides the charset. A title with multibyte characters but a plain body is
        // still encoded in the Unicode charset.
        boolean multibyte = StringUtil.hasMultibyteCharacter(body);
        String charset = multibyte ? MessagingPreferenceUtil.getMultibyteEncodingString()
            : MessagingPreferenceUtil.getUnicodeEncodingString();
        // For example, a mime type "text/plain" and a charset C give "text/plain; charset=C".
        String contentType = text.getMimeType() + "; charset=" + charset;
        String encoding = multibyte ? MessagingPreferenceUtil.getContentTransferEncodingMultibyte()
            : MessagingPreferenceUtil.getContentTransferEncodingText();
        String subject;
        try {
            // Removing CR and LF keeps the subject on one header line, and B-encoding writes it in
            // the chosen charset.
            subject = MimeUtility.encodeText(StringUtil.replaceCRLF(text.getTitle(), ""), charset, "B");
        } catch (UnsupportedEncodingException e) {
            throw new MessagingException("Unable to encode the subject", e);
        }
        // the content type of the mail is that of its body
        List<Header> headers = new ArrayList<Header>();
        for (Map.Entry<String, String> property : text.getProperties().entrySet()) {
            // The comparison ignores case, so a property named "content-type" is dropped as well.
            if (!"Content-Type".equalsIgnoreCase(property.getKey())) {
                headers.add(new Header(property.getKey(), property.getValue()));
            }
        }
        // For a generic message the body text serves only to choose the charset and encoding, and
        // its attachments are not read here.
        if (text instanceof GenericMessage) {
            return EmailMimeMessage.createMessage(session, subject, contentType, encoding, headers,
                ((GenericMessage) text).getBodyParts());
        }
        MimeAttachment[] attachments = text.getAttachments();
        DataSource[] files = new DataSource[attachments.length];
        for (int i = 0; i < attachments.length; i++) {
            final MimeAttachment attachment = attachments[i];
            // Overriding getName and getContentType makes the mail carry the attachment's own file
            // name and mime type, not ones derived from the file on disk.
            files[i] = new FileDataSource(attachment.getFile()) {
                public String getName() {
                    return attachment.getFileName();
                }

                public String getContentType() {
                    return attachment.getMimeType();
                }
            };
        }
        // The html flag has no effect here, because contentType is never null.
        return EmailMimeMessage.createMessage(headers, body, subject, files, contentType, encoding, false);
    }

    /**
     * @return the settings of the mail session: the SMTP host and port of the transport
     */
    private Properties getSessionProperties() {
        Properties properties = new Properties();
        String host = getParameter("mail.smtp.host");
        // Without a host parameter the session gets no host setting and JavaMail falls back to its
        // own default.
        if (host != null) {
            properties.setProperty("mail.smtp.host", host);
        }
        // system property setting has priority over that of transport's
        String port = System.getProperty("mail.smtp.port", getParameter("mail.smtp.port"));
        // The port is left unset only when both the system property and the parameter are missing.
        if (port != null) {
            properties.setProperty("mail.smtp.port", port);
        }
        return properties;
    }

    private static InternetAddress address(String name, String email) throws InvalidMessageDestinationException {
        try {
            // The display name is encoded in the multibyte charset. Only an unsupported charset
            // fails, and the failure is reported as a destination error even for the sender
            // address.
            return new InternetAddress(email, name, MessagingPreferenceUtil.getMultibyteEncodingString());
        } catch (UnsupportedEncodingException e) {
            throw new InvalidMessageDestinationException("Invalid name of " + email, TRANSPORT_NAME);
        }
    }

    public MessageDestination createUserDestination(String username) {
        User user = getUser(username);
        // The user is looked up through the cached user service; an unknown username ends in
        // SfSystemException.
        return new EmailDestination(user.getFullName(), user.getEmail());
    }

    public MessageDestination createGuestDestination(String email) {
        // A guest has no name of its own, so the address also serves as its display name.
        return new EmailDestination(email, email);
    }

    /**
     * @param username the user the message is sent for; null for the system
     */
    public MessageSource createSource(String username, ProjectKey projectKey, String application) {
        // A null username means the system sends the message, with the name and address from the
        // site configuration.
        if (username == null) {
            return createSystemSource();
        }
        User user = getUser(username);
        return new EmailSource(user.getFullName(), user.getEmail());
    }

    public MessageSource createSystemSource() {
        ConfigurationDO configuration = SfConfiguration.getConfiguration();
        return new EmailSource(configuration.getSystemEmailName(), configuration.getSystemEmail());
    }

    private static User getUser(String username) {
        try {
            return ServiceUtil.getUserService().getUserPOJOUsingCache(username);
        } catch (InvalidUsernameException e) {
            // The unknown-username error is wrapped unchecked, so the destination and source
            // factories declare no exception for it.
            throw new SfSystemException(e);
        }
    }
}
