package com.jalvinex.sf.server.types;

/**
 * Key of a datamart metric.
 */
public class DatamartMetricKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DatamartMetricKey(String guid) {
        super(guid);
    }
}
