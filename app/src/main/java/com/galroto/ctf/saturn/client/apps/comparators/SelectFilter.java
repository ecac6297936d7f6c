/*
 * Holds the strings a user selected for a column; FilterHelper matches any of them, or exactly one
 * for boolean columns.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

import java.util.List;

public class SelectFilter implements FilterElement<List<String>> {

    private List<String> mValue;

    public List<String> getValue() {
        return mValue;
    }

    public void setValue(List<String> value) {
        mValue = value;
    }
}
