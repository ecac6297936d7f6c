/*
 * Key built from a guid that reports the shared pluggable component type as its object type.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a pluggable component.
 */
public class PluggableComponentKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public PluggableComponentKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return PluggableComponentType.getType();
    }
}
