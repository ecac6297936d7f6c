/*
 * Holds a date filter value; FilterHelper's legacy and in-memory filters match the 24 hours
 * starting from it.
 */
package com.galroto.ctf.saturn.client.apps.comparators;

import java.util.Date;

public class DateFilter implements FilterElement<Date> {

    private Date mValue;

    public Date getValue() {
        return mValue;
    }

    public void setValue(Date value) {
        mValue = value;
    }
}
