package com.jalvinex.sf.httptest;

import java.util.Date;

/**
 * This class represents an HttpTest status.
 */
public class HttpTestStatus {
    /**
     * The test passed.
     */
    public static final int SUCCESS = 0;

    /**
     * The test failed.
     */
    public static final int FAILURE = 1;

    /**
     * There was an error running the test.
     */
    public static final int ERROR = 2;

    /**
     * The test is not implemented.
     */
    public static final int NOT_IMPLEMENTED = 3;

    /**
     * The status is unknown.
     */
    public static final int UNKNOWN = 4;

    /**
     * The minimum status number.
     */
    public static final int MIN_VALUE = 0;

    /**
     * The maximum status number.
     */
    public static final int MAX_VALUE = 4;

    /**
     * Expected to be one of SUCCESS to UNKNOWN, within MIN_VALUE to MAX_VALUE; the constructors
     * store any int without checking.
     */
    private int mStatus;
    private String mCause;
    private Date mStartTime;
    private Date mEndTime;

    /**
     * Create a new HttpTestStatus with the specified status code.
     *
     * @param status    the status code, one of the HttpTestStatus.X status codes.
     * @param cause     the cause of the test problem
     * @param startTime the time when the test started
     * @param endTime   the time when the test completed
     */
    public HttpTestStatus(int status, String cause, Date startTime, Date endTime) {
        mStatus = status;
        mCause = cause;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    /**
     * Create a new HttpTestStatus with the specified status code.
     *
     * @param status the status code, one of the HttpTestStatus.X status codes
     */
    public HttpTestStatus(int status) {
        // Cause and both times stay null, so getCause returns null and getElapsedTime returns
        // "--".
        this.mStatus = status;
    }

    /**
     * Get the status code of this HttpTestStatus.
     *
     * @return one of the HttpTestStatus status codes
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * For HttpTestStatus.ERROR and HttpTestStatus.FAILURE statuses, the cause
     * of the problem. For other types of statuses returns null.
     *
     * @return the cause
     */
    public String getCause() {
        return mCause;
    }

    /**
     * Get the time when the test began.
     *
     * @return the test start time
     */
    public Date getStartTime() {
        return mStartTime;
    }

    /**
     * Get the time when the test ended.
     *
     * @return the test end time
     */
    public Date getEndTime() {
        return mEndTime;
    }

    /**
     * Get a readable string for the amount of time the test took, broken down
     * by hours, minutes and seconds.
     *
     * @return the elapsed time
     */
    public String getElapsedTime() {
        // Both times are needed; with either one missing the placeholder "--" is returned.
        if (mStartTime != null && mEndTime != null) {
            long msElapsed = mEndTime.getTime() - mStartTime.getTime();
            return getDurationString(msElapsed);
        }
        return "--";
    }

    /**
     * Format a duration in milliseconds as hours, minutes and seconds.
     *
     * @param msElapsed the duration in milliseconds
     * @return the formatted duration
     */
    public static String getDurationString(long msElapsed) {
        // Leftover milliseconds are truncated. Example: 3725500 ms is 3725 s, that is 62 min 5 s,
        // that is 1 h 2 min, giving "01h 02m 05s".
        long sElapsed = msElapsed / 1000;
        long mElapsed = sElapsed / 60;
        sElapsed = sElapsed % 60;
        // Hours are not wrapped into days, so 100 hours prints as "100h".
        long hElapsed = mElapsed / 60;
        mElapsed = mElapsed % 60;
        return ddigit(hElapsed) + "h " + ddigit(mElapsed) + "m "
                + ddigit(sElapsed) + "s";
    }

    /**
     * Get a readable name for the test status. Returns one of the HttpTestStatus
     * status names for valid codes, or UNKNOWN for an invalid status constant.
     *
     * @param status The status to get a name for.
     * @return The string name of the status.
     */
    public static String statusString(int status) {
        switch (status) {
            case HttpTestStatus.SUCCESS:
                return "SUCCESS";
            case HttpTestStatus.FAILURE:
                return "FAILURE";
            case HttpTestStatus.ERROR:
                return "ERROR";
            case HttpTestStatus.NOT_IMPLEMENTED:
                return "NOT_IMPLEMENTED";
            // UNKNOWN and any code outside the defined ones both map to "UNKNOWN".
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Get a double digit string for two-digit time values.
     *
     * @param t the time
     * @return the double digit time
     */
    private static String ddigit(long t) {
        // Only single digits are padded: 7 becomes "07", while 12 stays "12".
        if (t < 10) {
            return "0" + t;
        }
        return t + "";
    }
}
