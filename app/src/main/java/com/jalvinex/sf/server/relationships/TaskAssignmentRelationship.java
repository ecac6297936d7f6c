package com.jalvinex.sf.server.relationships;

/**
 * Relationship type from a task to the user it is assigned to.
 * The relationship type is named "TaskAssignment".
 */
public class TaskAssignmentRelationship extends Relationship {

    private static final long serialVersionUID = -1031433993857029048L;

    /** The name of the relationship type. */
    private static final String NAME = "TaskAssignment";

    private static final TaskAssignmentRelationship smRelationship = new TaskAssignmentRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public TaskAssignmentRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static TaskAssignmentRelationship getRelationship() {
        return smRelationship;
    }
}
