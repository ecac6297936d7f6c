package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

import javax.ejb.ApplicationException;

/**
 * Thrown when an object is saved from a version that is not its current one (someone else saved it in between). The message is the id of the object.
 */
@ApplicationException(rollback = true)
public class VersionMismatchException extends SfApplicationException {

    private static final long serialVersionUID = 225748166583571939L;

    /**
     * @param id the id of the object
     */
    public VersionMismatchException(String id) {
        super(id);
    }
}
