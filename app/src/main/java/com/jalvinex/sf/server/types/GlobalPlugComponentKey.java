/*
 * Keys global plug components by guid; IntegratedAppObjectKey extends it, so its keys also report
 * GlobalPlugComponentType.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a global plug component.
 */
public class GlobalPlugComponentKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public GlobalPlugComponentKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return GlobalPlugComponentType.getType();
    }
}
