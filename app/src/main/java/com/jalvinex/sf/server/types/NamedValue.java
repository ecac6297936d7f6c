package com.jalvinex.sf.server.types;

import java.io.Serializable;

/**
 * A name and a value, e.g. a parameter of an external system or an entry of a selection list
 * (shown name and submitted value).
 */
public class NamedValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mName;

    private String mValue;

    public NamedValue() {
    }

    /**
     * @param name the name
     * @param value the value
     */
    public NamedValue(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
