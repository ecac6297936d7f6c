package com.jalvinex.sf.server.services.messaging;

import com.galroto.ctf.common.server.messaging.MimeAttachment;

import java.io.File;
import java.io.Serializable;

/**
 * An attachment of a message taken from a file: its MIME type, the file name shown and the file.
 */
public class GenericMimeAttachment implements MimeAttachment, Serializable {

    private static final long serialVersionUID = 1822763592367410516L;

    private String mMimeType;

    private String mFileName;

    private File mFile;

    /**
     * @param mimeType the MIME type, e.g. "application/pdf"
     * @param fileName the file name shown in the message
     * @param file the file holding the content
     */
    public GenericMimeAttachment(String mimeType, String fileName, File file) {
        mMimeType = mimeType;
        mFileName = fileName;
        mFile = file;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getFileName() {
        return mFileName;
    }

    public File getFile() {
        return mFile;
    }
}
