package com.jalvinex.sf.server.types;

/**
 * Key of a datamart metric property.
 */
public class DatamartMetricPropertyKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DatamartMetricPropertyKey(String guid) {
        super(guid);
    }
}
