/*
 * Names a task by its guid as an ItemKey, typed by the single TaskType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a task.
 */
public class TaskKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public TaskKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return TaskType.getType();
    }
}
