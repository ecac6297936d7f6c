package com.jalvinex.sf.server.services.applicationexport;

/**
 * Exports a value without its white space, so that a value of several words (e.g. the status "In
 * Progress") is indexed as one search term ("InProgress").
 */
public class SquishedValueHandler implements DataListExportOptions.ColumnHandler {

    public String getValueType() {
        return "text";
    }

    public String getExportValue(Object value) {
        return value.toString().replaceAll("\\s+", "");
    }
}
