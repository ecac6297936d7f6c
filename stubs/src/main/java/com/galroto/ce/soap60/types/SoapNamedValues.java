// Small working replacement for the client classes of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.types;

/**
 * Names and values passed to a SOAP call. ApiTool fills it through its setters.
 */
public class SoapNamedValues {
    private String[] mNames;
    private String[] mValues;

    public void setNames(String[] names) {
        mNames = names;
    }

    public void setValues(String[] values) {
        mValues = values;
    }
}
