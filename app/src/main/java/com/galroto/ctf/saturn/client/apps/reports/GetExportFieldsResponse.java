/*
 * Response for the export fields command. It holds a map from lower-cased charset names to
 * canonical names, a map of available export columns, and the response type; the column map stays
 * null for report types other than Tracker and Task.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.Map;

public class GetExportFieldsResponse {

    private Map<String,String> mCharsets;
    private Map<String,String> mAvailableColumns;
    private ReportsResponseType mResponseType;


    public Map<String,String> getCharsets() {
        return mCharsets;
    }

    public void setCharsets(Map<String,String> charsets) {
        mCharsets = charsets;
    }

    public Map<String,String> getAvailableColumns() {
        return mAvailableColumns;
    }

    public void setAvailableColumns(Map<String,String> availableColumns) {
        mAvailableColumns = availableColumns;
    }


    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        this.mResponseType = responseType;
    }
}
