package com.jalvinex.sf.server.types;

import com.jalvinex.sf.server.services.relationship.Relatable;

import java.io.Serializable;

/**
 * One version of a versioned object, such as a document or a wiki page: the key of the object and
 * the version number.
 */
public class VersionedObject implements Relatable, Serializable {

    private static final long serialVersionUID = 1L;

    private final ObjectKey mObjectKey;

    private final int mVersionNumber;

    /**
     * @param objectKey the key of the versioned object
     * @param versionNumber the number of the version
     */
    public VersionedObject(ObjectKey objectKey, int versionNumber) {
        mObjectKey = objectKey;
        mVersionNumber = versionNumber;
    }

    public ObjectKey getObjectKey() {
        return mObjectKey;
    }

    public int getVersionNumber() {
        return mVersionNumber;
    }
}
