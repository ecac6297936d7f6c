/*
 * Key for a document version, built from a guid, whose getObjectType returns the shared
 * DocumentVersionType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a document version.
 */
public class DocumentVersionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DocumentVersionKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return DocumentVersionType.getType();
    }
}
