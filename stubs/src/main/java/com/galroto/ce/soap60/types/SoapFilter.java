// Small working replacement for the client classes of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.types;

/**
 * A filter of a SOAP list call: a name and a value. ApiTool fills it through its setters.
 */
public class SoapFilter {
    private String mName;
    private String mValue;

    public void setName(String name) {
        mName = name;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
