package com.jalvinex.sf.server.types;

/**
 * Key of a datamart metric parameter.
 */
public class DatamartMetricParameterKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DatamartMetricParameterKey(String guid) {
        super(guid);
    }
}
