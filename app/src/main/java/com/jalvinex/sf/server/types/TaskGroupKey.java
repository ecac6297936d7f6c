/*
 * Names a task group by its guid; getObjectType gives TaskGroupType, whose folders contain tasks.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a task group.
 */
public class TaskGroupKey extends FolderKey {

    private static final long serialVersionUID = 1L;

    public TaskGroupKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return TaskGroupType.getType();
    }
}
