// Small working replacement for the client classes of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.types;

/**
 * A sort key of a SOAP list call: a column name and the direction. ApiTool fills it through its setters.
 */
public class SoapSortKey {
    private String mName;
    private boolean mAscending;

    public void setName(String name) {
        mName = name;
    }

    public void setAscending(boolean ascending) {
        mAscending = ascending;
    }
}
