/*
 * Names a tracker application folder by its guid, tying the key to the single TrackerAppFolderType
 * instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a tracker application folder.
 */
public class TrackerAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public TrackerAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return TrackerAppFolderType.getType();
    }
}
