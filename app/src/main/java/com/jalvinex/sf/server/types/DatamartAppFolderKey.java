/*
 * Key for a datamart application folder: a FolderKey built from a guid, whose getObjectType
 * returns the same DatamartAppFolderType instance on every call.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a datamart application folder.
 */
public class DatamartAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public DatamartAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return DatamartAppFolderType.getType();
    }
}
