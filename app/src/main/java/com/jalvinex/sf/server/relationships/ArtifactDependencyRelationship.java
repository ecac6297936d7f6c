package com.jalvinex.sf.server.relationships;

/**
 * Relationship type from a parent artifact (origin) to a child artifact (target) that depends on it.
 * The relationship type is named "ArtifactDependency".
 */
public class ArtifactDependencyRelationship extends Relationship {

    private static final long serialVersionUID = -345561822157853248L;

    /** The name of the relationship type. */
    private static final String NAME = "ArtifactDependency";

    private static final ArtifactDependencyRelationship smRelationship = new ArtifactDependencyRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public ArtifactDependencyRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static ArtifactDependencyRelationship getRelationship() {
        return smRelationship;
    }
}
