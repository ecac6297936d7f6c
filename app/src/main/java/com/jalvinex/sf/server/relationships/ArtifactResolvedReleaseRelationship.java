package com.jalvinex.sf.server.relationships;

/**
 * Relationship type from an artifact to the release it was resolved in.
 * The relationship type is named "ArtifactResolvedRelease".
 */
public class ArtifactResolvedReleaseRelationship extends Relationship {

    private static final long serialVersionUID = 386652654964712149L;

    /** The name of the relationship type. */
    private static final String NAME = "ArtifactResolvedRelease";

    private static final ArtifactResolvedReleaseRelationship smRelationship = new ArtifactResolvedReleaseRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public ArtifactResolvedReleaseRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static ArtifactResolvedReleaseRelationship getRelationship() {
        return smRelationship;
    }
}
