package com.jalvinex.sf.server.apps.sfmain.messaging;

import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A mail made by the site: from a tree of body parts, or from a text and the files attached to it.
 */
public class EmailMimeMessage extends MimeMessage {

    private EmailMimeMessage(Session session) {
        super(session);
    }

    /**
     * Makes a mail from a tree of body parts.
     *
     * @param session the mail session
     * @param subject the subject
     * @param contentType the content type of the text parts that have none of their own
     * @param contentTransferEncoding the transfer encoding of the text parts that have none of
     *            their own, or null
     * @param headers further headers of the mail, or null
     * @param bodyParts the body parts, the root first and every part after its parent; the mail
     *            has an empty text body if there are none
     * @return the mail
     * @throws MessagingException if the mail cannot be made
     */
    public static EmailMimeMessage createMessage(Session session, String subject, String contentType,
            String contentTransferEncoding, List<Header> headers, List<EmailBodyPart> bodyParts)
            throws MessagingException {
        EmailMimeMessage message = new EmailMimeMessage(session);
        message.setSubject(subject);
        if (bodyParts == null || bodyParts.isEmpty()) {
            message.setContent("", contentType);
        } else {
            bodyParts.get(0).fill(message, bodyParts, contentType, contentTransferEncoding);
        }
        setHeaders(message, headers);
        message.saveChanges();
        return message;
    }

    /**
     * Makes a mail of a text and the files attached to it: a multipart/mixed mail with the text
     * first when there are files, a plain text mail otherwise.
     *
     * @param headers further headers of the mail, or null
     * @param body the text
     * @param subject the subject
     * @param attachments the files, or null
     * @param contentType the content type of the text, or null for plain text (or HTML)
     * @param contentTransferEncoding the transfer encoding of the text, or null for the default
     * @param html whether the text is HTML (when no content type is given)
     * @return the mail
     * @throws MessagingException if the mail cannot be made
     */
    public static EmailMimeMessage createMessage(List<Header> headers, String body, String subject,
            DataSource[] attachments, String contentType, String contentTransferEncoding, boolean html)
            throws MessagingException {
        EmailMimeMessage message = new EmailMimeMessage(Session.getInstance(System.getProperties()));
        message.setSubject(subject);
        String textType = (contentType != null) ? contentType : (html ? "text/html" : "text/plain");
        if (attachments == null || attachments.length == 0) {
            message.setContent(body == null ? "" : body, textType);
            setTransferEncoding(message, contentTransferEncoding);
        } else {
            MimeMultipart multipart = new MimeMultipart("mixed");
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setContent(body == null ? "" : body, textType);
            setTransferEncoding(textPart, contentTransferEncoding);
            multipart.addBodyPart(textPart);
            for (DataSource attachment : attachments) {
                MimeBodyPart filePart = new MimeBodyPart();
                filePart.setDataHandler(new DataHandler(attachment));
                filePart.setFileName(attachment.getName());
                filePart.setDisposition(MimeBodyPart.ATTACHMENT);
                multipart.addBodyPart(filePart);
            }
            message.setContent(multipart);
        }
        setHeaders(message, headers);
        message.saveChanges();
        return message;
    }

    /**
     * Makes a text mail.
     *
     * @param headers further headers of the mail, or null
     * @param body the text
     * @param subject the subject
     * @param contentType the content type of the text, or null for plain text (or HTML)
     * @param contentTransferEncoding the transfer encoding of the text, or null for the default
     * @param html whether the text is HTML (when no content type is given)
     * @return the mail
     * @throws MessagingException if the mail cannot be made
     */
    public static EmailMimeMessage createMessage(List<Header> headers, String body, String subject,
            String contentType, String contentTransferEncoding, boolean html) throws MessagingException {
        return createMessage(headers, body, subject, null, contentType, contentTransferEncoding, html);
    }

    private static void setHeaders(MimeMessage message, List<Header> headers) throws MessagingException {
        if (headers != null) {
            for (Header header : headers) {
                message.setHeader(header.getName(), header.getValue());
            }
        }
    }

    private static void setTransferEncoding(javax.mail.Part part, String contentTransferEncoding)
            throws MessagingException {
        if (contentTransferEncoding != null) {
            part.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }
    }
}
