/*
 * Wraps a relationship's guid in a key whose getObjectType returns the single RelationshipType
 * instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a relationship.
 */
public class RelationshipKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public RelationshipKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return RelationshipType.getType();
    }
}
