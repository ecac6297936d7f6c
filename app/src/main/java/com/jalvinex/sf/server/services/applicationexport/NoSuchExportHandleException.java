package com.jalvinex.sf.server.services.applicationexport;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an application has no export handle of the given name. The message is the name.
 */
public class NoSuchExportHandleException extends SfApplicationException {

    private static final long serialVersionUID = 1938414984902652713L;

    /**
     * @param handleName the name of the export handle
     */
    public NoSuchExportHandleException(String handleName) {
        super(handleName);
    }
}
