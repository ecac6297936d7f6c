// Small working replacement for the client classes of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.types;

/**
 * The names, types and values of the fields passed to a SOAP call. ApiTool fills it through its setters.
 */
public class SoapFieldValues {
    private String[] mNames;
    private String[] mTypes;
    private Object[] mValues;

    public void setNames(String[] names) {
        mNames = names;
    }

    public void setTypes(String[] types) {
        mTypes = types;
    }

    public void setValues(Object[] values) {
        mValues = values;
    }
}
