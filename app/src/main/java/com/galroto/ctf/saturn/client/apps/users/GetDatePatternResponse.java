/*
 * Holds a date pattern and a time pattern as two separate strings, read and written through plain
 * accessors; nothing here checks or combines them, so either may stay null.
 */
package com.galroto.ctf.saturn.client.apps.users;

/**
 * The date and time patterns to show dates with.
 */
public class GetDatePatternResponse {

    private String mDatePattern;

    private String mTimePattern;

    public String getDatePattern() {
        return mDatePattern;
    }

    public void setDatePattern(String datePattern) {
        mDatePattern = datePattern;
    }

    public String getTimePattern() {
        return mTimePattern;
    }

    public void setTimePattern(String timePattern) {
        mTimePattern = timePattern;
    }
}
