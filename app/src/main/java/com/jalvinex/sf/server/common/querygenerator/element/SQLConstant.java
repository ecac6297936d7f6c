package com.jalvinex.sf.server.common.querygenerator.element;

/**
 * A constant of the program, compared with a column. It is bound like any other value, converted
 * to the value type of the column it is compared with.
 */
public class SQLConstant {

    private final Object mValue;

    /**
     * @param value the constant
     */
    public SQLConstant(Object value) {
        mValue = value;
    }

    /** @return the constant */
    public Object getValue() {
        return mValue;
    }

    public String toString() {
        return String.valueOf(mValue);
    }
}
