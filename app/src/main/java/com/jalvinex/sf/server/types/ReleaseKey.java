/*
 * Wraps a release's guid in a folder key whose object type is the shared ReleaseType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a release.
 */
public class ReleaseKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public ReleaseKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ReleaseType.getType();
    }
}
