package com.jalvinex.sf.server.relationships;

/**
 * Relationship type from an artifact to the release it was reported in.
 * The relationship type is named "ArtifactRelease".
 */
public class ArtifactReleaseRelationship extends Relationship {

    private static final long serialVersionUID = -2621064740008405229L;

    /** The name of the relationship type. */
    private static final String NAME = "ArtifactRelease";

    private static final ArtifactReleaseRelationship smRelationship = new ArtifactReleaseRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public ArtifactReleaseRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static ArtifactReleaseRelationship getRelationship() {
        return smRelationship;
    }
}
