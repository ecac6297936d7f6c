package com.jalvinex.sf.common;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when an uploaded file cannot be accepted: its type is not allowed or its content could
 * not be read. It is unchecked: the upload helpers that check files declare only their I/O errors,
 * and the actions catch it where they report it.
 */
public class InvalidFileUploadException extends SfSystemException {

    private static final long serialVersionUID = 1L;

    /** The name of the rejected file. */
    private final String mFileName;

    /**
     * @param fileName the name of the rejected file
     */
    public InvalidFileUploadException(String fileName) {
        super("Invalid file upload: " + fileName);
        mFileName = fileName;
    }

    /**
     * @param fileName the name of the rejected file
     * @param cause the error met while reading the file
     */
    public InvalidFileUploadException(String fileName, Throwable cause) {
        super("Invalid file upload: " + fileName, cause);
        mFileName = fileName;
    }

    /**
     * @return the name of the rejected file
     */
    public String getFileName() {
        return mFileName;
    }
}
