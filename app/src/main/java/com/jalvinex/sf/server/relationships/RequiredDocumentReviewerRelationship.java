package com.jalvinex.sf.server.relationships;

/**
 * Relationship type from a document review to a user whose review is required.
 * The relationship type is named "RequiredDocumentReviewer".
 */
public class RequiredDocumentReviewerRelationship extends Relationship {

    private static final long serialVersionUID = -2718231660020339761L;

    /** The name of the relationship type. */
    private static final String NAME = "RequiredDocumentReviewer";

    private static final RequiredDocumentReviewerRelationship smRelationship = new RequiredDocumentReviewerRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public RequiredDocumentReviewerRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static RequiredDocumentReviewerRelationship getRelationship() {
        return smRelationship;
    }
}
