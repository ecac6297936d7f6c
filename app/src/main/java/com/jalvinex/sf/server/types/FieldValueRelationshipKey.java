package com.jalvinex.sf.server.types;

/**
 * Key of a field value relationship.
 */
public class FieldValueRelationshipKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public FieldValueRelationshipKey(String guid) {
        super(guid);
    }
}
