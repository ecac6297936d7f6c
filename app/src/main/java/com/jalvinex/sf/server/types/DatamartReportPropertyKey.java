package com.jalvinex.sf.server.types;

/**
 * Key of a datamart report property.
 */
public class DatamartReportPropertyKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DatamartReportPropertyKey(String guid) {
        super(guid);
    }
}
