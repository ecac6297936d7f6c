package com.jalvinex.sf.server.relationships;

/**
 * Relationship type from an artifact to the user it is assigned to.
 * The relationship type is named "ArtifactAssignment".
 */
public class ArtifactAssignmentRelationship extends Relationship {

    private static final long serialVersionUID = 141216727676261371L;

    /** The name of the relationship type. */
    private static final String NAME = "ArtifactAssignment";

    private static final ArtifactAssignmentRelationship smRelationship = new ArtifactAssignmentRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public ArtifactAssignmentRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static ArtifactAssignmentRelationship getRelationship() {
        return smRelationship;
    }
}
