/*
 * Checked exception for a rejected upload; the no-argument constructor always carries the
 * zero-sized file message INVALID_FILE.
 */
package com.jalvinex.sf.client.apps.docman;

public class DocumentUploadException extends Exception {
    /**
     * Add a serial version UID
     */
    private static final long serialVersionUID = 8185756754621503275L;

    public final static String INVALID_FILE = "Uploaded file is invalid (zero sized).";

    public DocumentUploadException() {
        super(INVALID_FILE);
    }

}
