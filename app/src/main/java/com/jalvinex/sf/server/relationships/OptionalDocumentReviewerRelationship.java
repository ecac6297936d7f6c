package com.jalvinex.sf.server.relationships;

/**
 * Relationship type from a document review to a user whose review is optional.
 * The relationship type is named "OptionalDocumentReviewer".
 */
public class OptionalDocumentReviewerRelationship extends Relationship {

    private static final long serialVersionUID = -39166341165565441L;

    /** The name of the relationship type. */
    private static final String NAME = "OptionalDocumentReviewer";

    private static final OptionalDocumentReviewerRelationship smRelationship = new OptionalDocumentReviewerRelationship(NAME);

    /**
     * @param name the name of the relationship type
     */
    public OptionalDocumentReviewerRelationship(String name) {
        super(name);
    }

    /**
     * @return the relationship type
     */
    public static OptionalDocumentReviewerRelationship getRelationship() {
        return smRelationship;
    }
}
