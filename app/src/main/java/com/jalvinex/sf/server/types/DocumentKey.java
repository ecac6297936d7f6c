/*
 * Key for a document, an ItemKey built from a guid, whose object type is the shared DocumentType
 * instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a document.
 */
public class DocumentKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public DocumentKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return DocumentType.getType();
    }
}
