/*
 * Keys of file release packages, whose getObjectType returns the PackageType singleton directly.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a package.
 */
public class PackageKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public PackageKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return PackageType.getType();
    }
}
