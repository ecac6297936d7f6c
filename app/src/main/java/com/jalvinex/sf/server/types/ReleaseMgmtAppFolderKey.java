package com.jalvinex.sf.server.types;

/**
 * Key of a release management application folder.
 */
public class ReleaseMgmtAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public ReleaseMgmtAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ReleaseMgmtAppFolderType.getType();
    }
}
