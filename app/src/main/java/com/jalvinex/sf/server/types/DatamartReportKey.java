package com.jalvinex.sf.server.types;

/**
 * Key of a datamart report.
 */
public class DatamartReportKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DatamartReportKey(String guid) {
        super(guid);
    }
}
