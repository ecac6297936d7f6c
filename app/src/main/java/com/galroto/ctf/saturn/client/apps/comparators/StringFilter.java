/*
 * Holds the text a user typed to filter a column; FilterHelper matches values that contain it.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

public class StringFilter implements FilterElement<String> {

    private String mValue;

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

}
