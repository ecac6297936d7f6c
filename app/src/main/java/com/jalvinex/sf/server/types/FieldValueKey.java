/*
 * Key for a field value, built from a guid, whose getObjectType returns the shared FieldValueType
 * instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a field value.
 */
public class FieldValueKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public FieldValueKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return FieldValueType.getType();
    }
}
