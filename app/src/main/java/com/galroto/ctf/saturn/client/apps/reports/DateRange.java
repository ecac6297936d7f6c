package com.galroto.ctf.saturn.client.apps.reports;

import java.util.Date;

/**
 * A date range chosen for a report parameter: the id of the range ("custom" or a predefined
 * range) and its start and end dates. Any part may be null when the parameter is not given.
 */
public class DateRange {

    private String mId;

    private Date mStartDate;

    private Date mEndDate;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }
}
