package com.jalvinex.sf.client.apps.sfmain;

import java.io.Serializable;

/**
 * The outcome of importing one row of an artifact import file, as listed on the import results
 * page: the row number ("NA" for results that belong to no row), the result and its details.
 */
public class ImportResultData implements Serializable {

    private static final long serialVersionUID = -3110392857411953385L;

    private String mRow;
    private String mResult;
    private String mDetails;

    public String getRow() {
        return mRow;
    }

    public void setRow(String row) {
        mRow = row;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public String getDetails() {
        return mDetails;
    }

    public void setDetails(String details) {
        mDetails = details;
    }
}
