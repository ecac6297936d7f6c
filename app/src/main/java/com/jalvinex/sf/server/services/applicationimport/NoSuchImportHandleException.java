package com.jalvinex.sf.server.services.applicationimport;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an application has no import handle of the given name. The message is the name.
 */
public class NoSuchImportHandleException extends SfApplicationException {

    private static final long serialVersionUID = -1389582395451972883L;

    /**
     * @param handleName the name of the import handle
     */
    public NoSuchImportHandleException(String handleName) {
        super(handleName);
    }
}
