package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.SfSystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * One part of the body of a mail, in a tree of parts: the root part has no parent; the children
 * of a multipart part are made with the getChild methods. A part holds its MIME headers and its
 * content, which is a text, a file or a whole mail nested in the mail. A mail body is handed
 * around as a list of its parts, the root first and every part after its parent.
 */
public class EmailBodyPart implements Serializable {

    private static final long serialVersionUID = -4101946233818617683L;

    /** The parent part, null for the root. */
    private final EmailBodyPart mParent;

    /** The names of the headers, in order. */
    private final List<String> mHeaderNames = new ArrayList<String>();

    /** The values of the headers, in the order of the names. */
    private final List<String> mHeaderValues = new ArrayList<String>();

    /** The text content, or null. */
    private String mText;

    /** The file content, or null. */
    private File mFile;

    /** The name and content type of the file content. */
    private String mFileName;

    private String mFileContentType;

    /** The nested mail as it is sent, or null. */
    private byte[] mMessage;

    private EmailBodyPart(EmailBodyPart parent, List<Header> headers) {
        mParent = parent;
        if (headers != null) {
            for (Header header : headers) {
                addHeader(header.getName(), header.getValue());
            }
        }
    }

    /**
     * @param headers the headers of the part (its Content-Type tells whether it is a multipart)
     * @param text the text of the part; empty for a multipart
     * @return a root part holding a text
     */
    public static EmailBodyPart getRoot(List<Header> headers, String text) {
        EmailBodyPart part = new EmailBodyPart(null, headers);
        part.mText = text;
        return part;
    }

    /**
     * @param headers the headers of the part
     * @param file the file the part holds
     * @return a root part holding a file
     */
    public static EmailBodyPart getRoot(List<Header> headers, FileDataSource file) {
        EmailBodyPart part = new EmailBodyPart(null, headers);
        part.setFile(file);
        return part;
    }

    /**
     * @param headers the headers of the child
     * @param text the text of the child; empty for a multipart
     * @return a child part of this (multipart) part holding a text
     */
    public EmailBodyPart getChild(List<Header> headers, String text) {
        EmailBodyPart part = new EmailBodyPart(this, headers);
        part.mText = text;
        return part;
    }

    /**
     * @param headers the headers of the child
     * @param file the file the child holds
     * @return a child part of this (multipart) part holding a file
     */
    public EmailBodyPart getChild(List<Header> headers, FileDataSource file) {
        EmailBodyPart part = new EmailBodyPart(this, headers);
        part.setFile(file);
        return part;
    }

    /**
     * @param contentType the content type of the text (for example "text/plain")
     * @param contentTransferEncoding the transfer encoding of the text, or null for the default
     * @param text the text
     * @return a child part of this (multipart) part holding a text
     */
    public EmailBodyPart getChild(String contentType, String contentTransferEncoding, String text) {
        EmailBodyPart part = new EmailBodyPart(this, null);
        part.addHeader("Content-Type", contentType);
        if (contentTransferEncoding != null) {
            part.addHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }
        part.mText = text;
        return part;
    }

    /**
     * @param message the mail to nest
     * @param subject the subject of the nested mail, used as its description
     * @return a child part of this (multipart) part holding a whole mail
     * @throws MessagingException if the mail cannot be written out
     */
    public EmailBodyPart getChild(MimeMessage message, String subject) throws MessagingException {
        EmailBodyPart part = new EmailBodyPart(this, null);
        part.addHeader("Content-Type", "message/rfc822");
        part.addHeader("Content-Description", subject);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            message.writeTo(out);
        } catch (IOException e) {
            throw new MessagingException("Unable to write out the nested message", e);
        }
        part.mMessage = out.toByteArray();
        return part;
    }

    /**
     * @return the parent part, null for the root
     */
    EmailBodyPart getParent() {
        return mParent;
    }

    /**
     * @return the value of the Content-Type header, or null if the part has none
     */
    String getContentType() {
        for (int i = 0; i < mHeaderNames.size(); i++) {
            if ("Content-Type".equalsIgnoreCase(mHeaderNames.get(i))) {
                return mHeaderValues.get(i);
            }
        }
        return null;
    }

    /**
     * @return true if the part holds other parts
     */
    boolean isMultipart() {
        String contentType = getContentType();
        return contentType != null && contentType.toLowerCase().startsWith("multipart/");
    }

    /**
     * Fills a MIME part with the headers and content of this part; a multipart part is filled
     * with the parts of the list whose parent it is, in list order.
     *
     * @param part the MIME part to fill
     * @param parts the parts of the mail
     * @param defaultContentType the content type of a text without one of its own
     * @param defaultTransferEncoding the transfer encoding of a text without one of its own, or
     *            null
     * @throws MessagingException if the part cannot be filled
     */
    void fill(Part part, List<EmailBodyPart> parts, String defaultContentType, String defaultTransferEncoding)
            throws MessagingException {
        for (int i = 0; i < mHeaderNames.size(); i++) {
            part.setHeader(mHeaderNames.get(i), mHeaderValues.get(i));
        }
        String contentType = getContentType();
        if (isMultipart()) {
            MimeMultipart multipart = new MimeMultipart(contentType.substring("multipart/".length())
                .split(";")[0].trim());
            for (EmailBodyPart child : parts) {
                if (child.getParent() == this) {
                    MimeBodyPart childPart = new MimeBodyPart();
                    child.fill(childPart, parts, defaultContentType, defaultTransferEncoding);
                    multipart.addBodyPart(childPart);
                }
            }
            part.setContent(multipart);
            // setContent replaced the Content-Type header; keep the one of the part (its boundary
            // comes from the multipart)
            part.setHeader("Content-Type", multipart.getContentType());
        } else if (mFile != null) {
            FileDataSource dataSource = new FileDataSource(mFile) {
                public String getName() {
                    return mFileName;
                }

                public String getContentType() {
                    return mFileContentType;
                }
            };
            part.setDataHandler(new DataHandler(dataSource));
            if (part.getFileName() == null) {
                part.setFileName(mFileName);
            }
            if (contentType != null) {
                part.setHeader("Content-Type", contentType);
            }
        } else if (mMessage != null) {
            try {
                part.setContent(new MimeMessage(Session.getInstance(System.getProperties()),
                    new ByteArrayInputStream(mMessage)), "message/rfc822");
            } catch (MessagingException e) {
                throw new SfSystemException(e);
            }
        } else {
            String textType = (contentType != null) ? contentType : defaultContentType;
            part.setContent(mText == null ? "" : mText, textType);
            part.setHeader("Content-Type", textType);
            if (part.getHeader("Content-Transfer-Encoding") == null && defaultTransferEncoding != null) {
                part.setHeader("Content-Transfer-Encoding", defaultTransferEncoding);
            }
        }
    }

    private void setFile(FileDataSource file) {
        mFile = file.getFile();
        mFileName = file.getName();
        mFileContentType = file.getContentType();
    }

    private void addHeader(String name, String value) {
        mHeaderNames.add(name);
        mHeaderValues.add(value);
    }
}
