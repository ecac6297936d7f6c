/*
 * Keys an integration by guid and reports the shared IntegrationType, whose categories hold its
 * operations.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of an integration.
 */
public class IntegrationKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public IntegrationKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return IntegrationType.getType();
    }
}
