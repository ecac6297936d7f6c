package com.jalvinex.sf.server.types;

/**
 * Key of a pluggable component parameter value.
 */
public class PluggableComponentParameterValueKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public PluggableComponentParameterValueKey(String guid) {
        super(guid);
    }
}
