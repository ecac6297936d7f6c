/*
 * Key for a field, built from a guid, whose object type is the shared FieldType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a field.
 */
public class FieldKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public FieldKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return FieldType.getType();
    }
}
