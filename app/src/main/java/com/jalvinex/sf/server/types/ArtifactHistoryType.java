package com.jalvinex.sf.server.types;

/**
 * Type of the history entries of artifacts.
 */
public class ArtifactHistoryType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final ArtifactHistoryType smType = new ArtifactHistoryType();

    private ArtifactHistoryType() {
        super(TrackerApplication.getName(), "ArtifactHistory", null,
                null);
    }

    /**
     * @return the type of the history entries of artifacts
     */
    public static ArtifactHistoryType getType() {
        return smType;
    }
}
