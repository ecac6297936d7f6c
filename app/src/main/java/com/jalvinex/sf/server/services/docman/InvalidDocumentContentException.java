package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a document version is given no content or two contents: it takes either a stored file
 * or a URL, exactly one of them.
 */
public class InvalidDocumentContentException extends SfApplicationException {

    private static final long serialVersionUID = -1195212330035605541L;

    private static final String CODE_INVALID_CONTENT = "A document needs either a file or a URL";

    /**
     * Creates the exception.
     */
    public InvalidDocumentContentException() {
        super(CODE_INVALID_CONTENT);
    }
}
