package com.jalvinex.sf.server.types;

/**
 * Key of a pluggable component parameter.
 */
public class PluggableComponentParameterKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public PluggableComponentParameterKey(String guid) {
        super(guid);
    }
}
