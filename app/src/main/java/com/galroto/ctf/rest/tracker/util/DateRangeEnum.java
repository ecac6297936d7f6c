/*
 * Named date ranges for filtering, each constant computing its own start and end date from the
 * current clock through DateUtil. Rolling and "to date" ranges return a null end date,
 * previous-period ranges return both bounds, and Custom returns today for both. getInstance maps a
 * request string to a constant using a case-insensitive lookup table filled once when the enum is
 * initialized.
 */
package com.galroto.ctf.rest.tracker.util;

import com.jalvinex.sf.common.util.DateUtil;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public enum DateRangeEnum {

    /**
     * Dates are computed on every call, never cached, so Last7Days.getStartDate() returns the
     * current instant minus 7 days at the time it is asked.
     */
    Last7Days("Last7Days") {
        public Date getStartDate() {
            return DateUtil.addDays(new Date(), -7);
        }
        public Date getEndDate() {
            return null;
        }
    },
    Last30Days("Last30Days") {
        public Date getStartDate() {
            return DateUtil.addDays(new Date(), -30);
        }
        public Date getEndDate() {
            return null;
        }
    },
    Last90Days("Last90Days") {
        public Date getStartDate() {
            return DateUtil.addDays(new Date(), -90);
        }
        public Date getEndDate() {
            return null;
        }
    },
    /**
     * An offset of 0 selects the current week, month or year and -1 the previous one, as the
     * Previous* constants below show.
     */
    WeekToDate("WeekToDate") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfWeek(0);
        }
        public Date getEndDate() {
            return null;
        }
    },
    BusinessWeekToDate("BusinessWeekToDate") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfBusinessWeek(0);
        }
        public Date getEndDate() {
            return null;
        }
    },
    MonthToDate("MonthToDate") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfMonth(0);
        }
        public Date getEndDate() {
            return null;
        }
    },
    /**
     * Quarters use dedicated DateUtil methods instead of an offset argument.
     */
    QuarterToDate("QuarterToDate") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfQuarter();
        }
        public Date getEndDate() {
            return null;
        }
    },
    YearToDate("YearToDate") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfYear(0);
        }
        public Date getEndDate() {
            return null;
        }
    },
    PreviousWeek("PreviousWeek") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfWeek(-1);
        }
        public Date getEndDate() {
            return DateUtil.getEndDateOfWeek(-1);
        }
    },
    PreviousBusinessWeek("PreviousBusinessWeek") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfBusinessWeek(-1);
        }
        public Date getEndDate() {
            return DateUtil.getEndDateOfBusinessWeek(-1);
        }
    },
    PreviousMonth("PreviousMonth") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfMonth(-1);
        }
        public Date getEndDate() {
            return DateUtil.getEndDateOfMonth(-1);
        }
    },
    PreviousQuarter("PreviousQuarter") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfPreviousQuarter();
        }
        public Date getEndDate() {
            return DateUtil.getEndDateOfPreviousQuarter();
        }
    },
    PreviousYear("PreviousYear") {
        public Date getStartDate() {
            return DateUtil.getStartDateOfYear(-1);
        }
        public Date getEndDate() {
            return DateUtil.getEndDateOfYear(-1);
        }
    },
    /**
     * Both bounds are today's date with the time part removed.
     */
    Custom("Custom") {
        public Date getStartDate() {
            return DateUtil.getCurrentDateWithoutTimeStamp();
        }
        public Date getEndDate() {
            return DateUtil.getCurrentDateWithoutTimeStamp();
        }
    };

    /**
     * The TreeMap's case-insensitive comparator makes lookups ignore case, so "last7days" and
     * "LAST7DAYS" both resolve to Last7Days.
     */
    private static Map<String, DateRangeEnum> dateRangeMap = new TreeMap<String, DateRangeEnum>(
            String.CASE_INSENSITIVE_ORDER);

    static {
        // The static block runs after the constants and the map field are initialized, so every
        // constant is registered under its label before getInstance can be called.
        for (DateRangeEnum dateRange : DateRangeEnum.values()) {
            dateRangeMap.put(dateRange.getValue(), dateRange);
        }
    }

    /**
     * The label used as the lookup key; for each constant it equals the constant's name.
     */
    private String mDateRange;

    private DateRangeEnum(String dateRange) {
        this.mDateRange = dateRange;
    }

    public String getValue() {
        return mDateRange;
    }

    public abstract Date getStartDate();
    public abstract Date getEndDate();

    /**
     * An unknown label throws IllegalArgumentException without a message, so callers must map it
     * to a client error themselves.
     */
    public static DateRangeEnum getInstance(String value) {
        DateRangeEnum result = dateRangeMap.get(value);
        if (result == null) {
            throw new IllegalArgumentException();
        }
        return result;
    }
}
