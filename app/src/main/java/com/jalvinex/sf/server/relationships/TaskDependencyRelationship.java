package com.jalvinex.sf.server.relationships;

/**
 * Relationship type between a task and a task it depends on.
 * The relationship type is named "TaskDependency".
 */
public class TaskDependencyRelationship extends Relationship {

    private static final long serialVersionUID = 3667766993415390450L;

    /** The name of the relationship type. */
    private static final String NAME = "TaskDependency";

    private static final TaskDependencyRelationship smRelationship = new TaskDependencyRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public TaskDependencyRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static TaskDependencyRelationship getRelationship() {
        return smRelationship;
    }
}
