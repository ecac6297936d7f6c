/*
 * Names a task application folder by its guid, as a FolderKey whose object type is the single
 * TaskAppFolderType.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a task application folder.
 */
public class TaskAppFolderKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public TaskAppFolderKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return TaskAppFolderType.getType();
    }
}
