package com.galroto.ctf.common.server.messaging;

import java.io.File;

/**
 * An attachment of an e-mail message.
 */
public interface MimeAttachment {

    /**
     * @return the MIME type, e.g. "application/pdf"
     */
    String getMimeType();

    /**
     * @return the file name shown in the message
     */
    String getFileName();

    /**
     * @return the file holding the content
     */
    File getFile();
}
