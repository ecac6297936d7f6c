package com.jalvinex.sf.server.services.taskmgr;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the start or end date of a task that excludes weekends falls on a Saturday or a
 * Sunday.
 */
public class InvalidWeekendDateException extends SfApplicationException {

    private static final long serialVersionUID = -2524385620924035376L;

    private static final String CODE_WEEKEND_DATE = "A task date falls on a weekend:";

    private final boolean mStartDateInvalid;

    private final boolean mEndDateInvalid;

    /**
     * @param startDateInvalid true if the start date falls on a weekend
     * @param endDateInvalid true if the end date falls on a weekend
     */
    public InvalidWeekendDateException(boolean startDateInvalid, boolean endDateInvalid) {
        super(CODE_WEEKEND_DATE + (startDateInvalid ? " start date" : "") + (endDateInvalid ? " end date" : ""));
        mStartDateInvalid = startDateInvalid;
        mEndDateInvalid = endDateInvalid;
    }

    /**
     * @return true if the start date falls on a weekend
     */
    public boolean isStartDateInvalid() {
        return mStartDateInvalid;
    }

    /**
     * @return true if the end date falls on a weekend
     */
    public boolean isEndDateInvalid() {
        return mEndDateInvalid;
    }
}
