package com.jalvinex.sf.server.types;

/**
 * Key of an integration data value.
 */
public class IntegrationDataValueKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public IntegrationDataValueKey(String guid) {
        super(guid);
    }
}
