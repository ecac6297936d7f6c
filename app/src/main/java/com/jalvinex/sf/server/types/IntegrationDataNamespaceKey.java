package com.jalvinex.sf.server.types;

/**
 * Key of an integration data namespace.
 */
public class IntegrationDataNamespaceKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public IntegrationDataNamespaceKey(String guid) {
        super(guid);
    }
}
