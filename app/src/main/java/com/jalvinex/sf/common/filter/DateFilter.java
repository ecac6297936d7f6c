package com.jalvinex.sf.common.filter;

import java.util.Calendar;
import java.util.Date;

/**
 * A filter keeping the rows whose date field falls in a range. A missing bound leaves that side
 * of the range open; both bounds are included.
 */
public class DateFilter extends Filter {

    private static final long serialVersionUID = 1L;

    /** The date is at or after the lower bound. */
    public static final int AFTER = 1;

    /** The date is at or before the upper bound. */
    public static final int BEFORE = 2;

    /** The date is between the two bounds. */
    public static final int BETWEEN = 3;

    /** The date is on the same day as the given date. */
    public static final int ON = 4;

    /** The field filtered on. */
    private final DateFilterable mTarget;

    /** One of the operation constants. */
    private final int mOperation;

    /** The earliest date kept, or null. */
    private final Date mLowerBound;

    /** The latest date kept, or null. */
    private final Date mUpperBound;

    private DateFilter(DateFilterable target, int operation, Date lowerBound, Date upperBound) {
        mTarget = target;
        mOperation = operation;
        mLowerBound = lowerBound;
        mUpperBound = upperBound;
    }

    public static DateFilter newAfterFilter(DateFilterable target, Date lowerBound) {
        return new DateFilter(target, AFTER, lowerBound, null);
    }

    public static DateFilter newBeforeFilter(DateFilterable target, Date upperBound) {
        return new DateFilter(target, BEFORE, null, upperBound);
    }

    public static DateFilter newBetweenFilter(DateFilterable target, Date lowerBound, Date upperBound) {
        return new DateFilter(target, BETWEEN, lowerBound, upperBound);
    }

    /**
     * @param target the field filtered on
     * @param date any time of the day to keep
     * @return a filter keeping the dates from the start to the end of that day (server time zone)
     */
    public static DateFilter newOnFilter(DateFilterable target, Date date) {
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);
        end.add(Calendar.MILLISECOND, -1);
        return new DateFilter(target, ON, start.getTime(), end.getTime());
    }

    /**
     * @return the field filtered on
     */
    public DateFilterable getTarget() {
        return mTarget;
    }

    /**
     * @return one of the operation constants
     */
    public int getOperation() {
        return mOperation;
    }

    /**
     * @return the earliest date kept, or null if there is no lower bound
     */
    public Date getLowerBound() {
        return mLowerBound;
    }

    /**
     * @return the latest date kept, or null if there is no upper bound
     */
    public Date getUpperBound() {
        return mUpperBound;
    }
}
