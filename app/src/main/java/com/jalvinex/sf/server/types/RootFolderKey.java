/*
 * Wraps a project root folder's guid in a folder key whose object type is the shared
 * RootFolderType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a root folder.
 */
public class RootFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public RootFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return RootFolderType.getType();
    }
}
