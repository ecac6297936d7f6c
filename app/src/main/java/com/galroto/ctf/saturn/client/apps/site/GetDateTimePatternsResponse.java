/*
 * Holds the date and time pattern lists filled by GetDateTimePatterns; both fields stay null until
 * their setters are called, and the lists are stored as the references given.
 */
package com.galroto.ctf.saturn.client.apps.site;

import java.util.List;

public class GetDateTimePatternsResponse {

    private List<String> mDatePatterns;
    private List<String> mTimePatterns;

    public List<String> getDatePatterns() {
        return mDatePatterns;
    }

    public void setDatePatterns(List<String> datePatterns) {
        mDatePatterns = datePatterns;
    }

    public List<String> getTimePatterns() {
        return mTimePatterns;
    }

    public void setTimePatterns(List<String> timePatterns) {
        mTimePatterns = timePatterns;
    }

}
