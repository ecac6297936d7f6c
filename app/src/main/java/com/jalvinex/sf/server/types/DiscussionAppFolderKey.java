/*
 * Key for a discussion application folder: a FolderKey built from a guid, whose getObjectType
 * returns the same DiscussionAppFolderType instance on every call.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a discussion application folder.
 */
public class DiscussionAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public DiscussionAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return DiscussionAppFolderType.getType();
    }
}
