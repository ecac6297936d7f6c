/*
 * Keys of linked application folders; getObjectType returns the folder type singleton directly
 * instead of deriving it from the class name.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a linked application application folder.
 */
public class LinkedApplicationAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public LinkedApplicationAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return LinkedApplicationAppFolderType.getType();
    }
}
