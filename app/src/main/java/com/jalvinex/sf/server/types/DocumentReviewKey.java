/*
 * Key for a document review, built from a guid, whose getObjectType returns the shared
 * DocumentReviewType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a document review.
 */
public class DocumentReviewKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DocumentReviewKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return DocumentReviewType.getType();
    }
}
