package com.jalvinex.sf.server.types;

/**
 * Key of a file release application folder.
 */
public class FrsAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public FrsAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return FrsAppFolderType.getType();
    }
}
