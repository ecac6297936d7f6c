package com.jalvinex.sf.server.relationships;

/**
 * Relationship type from a planning folder to the release it is planned for.
 * The relationship type is named "PlanningFolderRelease".
 */
public class PlanningFolderReleaseRelationship extends Relationship {

    private static final long serialVersionUID = 4390602513333508141L;

    /** The name of the relationship type. */
    private static final String NAME = "PlanningFolderRelease";

    private static final PlanningFolderReleaseRelationship smRelationship = new PlanningFolderReleaseRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public PlanningFolderReleaseRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static PlanningFolderReleaseRelationship getRelationship() {
        return smRelationship;
    }
}
