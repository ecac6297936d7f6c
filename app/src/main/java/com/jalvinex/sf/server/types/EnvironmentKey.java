/*
 * Key for an environment, built from a guid, whose getObjectType returns the shared
 * EnvironmentType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of an environment.
 */
public class EnvironmentKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public EnvironmentKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return EnvironmentType.getType();
    }
}
