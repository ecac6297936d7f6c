package com.jalvinex.sf.server.common.querygenerator;

/**
 * A named parameter of a query. Its value is the one set on the query under the same name, or
 * passed when the query is executed; a value given here is used when neither is present.
 */
public class BindVariable {

    private final String mName;

    private final Object mValue;

    /**
     * @param name the name the value is set under
     */
    public BindVariable(String name) {
        this(name, null);
    }

    /**
     * @param name the name the value is set under
     * @param value the value used when the query sets none
     */
    public BindVariable(String name, Object value) {
        mName = name;
        mValue = value;
    }

    /** @return the name the value is set under */
    public String getName() {
        return mName;
    }

    /** @return the value given with the variable, or null */
    public Object getValue() {
        return mValue;
    }

    public String toString() {
        return ":" + mName;
    }
}
