/*
 * Wraps a report's guid in a key whose getObjectType returns the single ReportType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a report.
 */
public class ReportKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ReportKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return ReportType.getType();
    }
}
