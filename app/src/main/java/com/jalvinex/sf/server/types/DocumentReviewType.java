/*
 * Holds the one shared type object for document reviews, created once when the class loads and
 * returned by getType.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of document reviews.
 */
public class DocumentReviewType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final DocumentReviewType smType = new DocumentReviewType();

    private DocumentReviewType() {
        // Registered under the document manager application's name, with the fields class given as
        // a fully qualified class name string.
        super(DocManApplication.getName(), "DocumentReview", "docr",
                "com.jalvinex.sf.server.fields.docman.DocumentReviewFields");
    }

    /**
     * @return the type of document reviews
     */
    public static DocumentReviewType getType() {
        return smType;
    }
}
