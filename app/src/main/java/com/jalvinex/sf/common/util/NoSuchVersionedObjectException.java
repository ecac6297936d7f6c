package com.jalvinex.sf.common.util;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.types.VersionedObject;

/**
 * Thrown when the requested version of a versioned object (a document or wiki page version) does
 * not exist.
 */
public class NoSuchVersionedObjectException extends NoSuchObjectException {

    private static final long serialVersionUID = 1L;

    /**
     * @param versionedObject the object and version that was not found
     */
    public NoSuchVersionedObjectException(VersionedObject versionedObject) {
        super(versionedObject.getObjectKey() + " version " + versionedObject.getVersionNumber());
    }
}
