/*
 * Defines a fixed set of named reporting date ranges, each computing its own start and end dates
 * through DateUtil at the moment it is asked. The rolling, to-date and Custom ranges return null
 * from getEndDate, while the Previous* ranges return both bounds. getInstance maps a
 * case-insensitive name to a constant through a static map that is built once when the enum class
 * is initialized.
 */
package com.galroto.ctf.scm.ejb.impl;

import com.jalvinex.sf.common.util.DateUtil;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public enum DateRangeEnum {

    /**
     * Each call builds a fresh new Date(), so two calls made a moment apart give slightly
     * different start dates.
     */
    Last7Days("Last7Days") {
        @Override
        public Date getStartDate() {
            return DateUtil.addDays(new Date(), -7);
        }

        @Override
        public Date getEndDate() {
            return null;
        }
    },

    Last30Days("Last30Days") {
        @Override
        public Date getStartDate() {
            return DateUtil.addDays(new Date(), -30);
        }

        @Override
        public Date getEndDate() {
            return null;
        }
    },

    Last90Days("Last90Days") {
        @Override
        public Date getStartDate() {
            return DateUtil.addDays(new Date(), -90);
        }

        @Override
        public Date getEndDate() {
            return null;
        }
    },

    /**
     * To-date ranges pass an offset of 0 to the same DateUtil helpers that the Previous* constants
     * call with -1.
     */
    WeekToDate("WeekToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfWeek(0);
        }

        @Override
        public Date getEndDate() {
            return null;
        }
    },

    BusinessWeekToDate("BusinessWeekToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfBusinessWeek(0);
        }

        @Override
        public Date getEndDate() {
            return null;
        }
    },

    MonthToDate("MonthToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfMonth(0);
        }

        @Override
        public Date getEndDate() {
            return null;
        }
    },

    /**
     * Unlike its neighbours, QuarterToDate calls a DateUtil method that takes no offset argument;
     * PreviousQuarter likewise uses dedicated previous-quarter methods.
     */
    QuarterToDate("QuarterToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfQuarter();
        }

        @Override
        public Date getEndDate() {
            return null;
        }
    },

    YearToDate("YearToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfYear(0);
        }

        @Override
        public Date getEndDate() {
            return null;
        }
    },

    /**
     * Previous* constants are the only ones that supply a non-null end date.
     */
    PreviousWeek("PreviousWeek") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfWeek(-1);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getEndDateOfWeek(-1);
        }
    },

    PreviousBusinessWeek("PreviousBusinessWeek") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfBusinessWeek(-1);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getEndDateOfBusinessWeek(-1);
        }
    },

    PreviousMonth("PreviousMonth") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfMonth(-1);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getEndDateOfMonth(-1);
        }
    },

    PreviousQuarter("PreviousQuarter") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfPreviousQuarter();
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getEndDateOfPreviousQuarter();
        }
    },

    PreviousYear("PreviousYear") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfYear(-1);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getEndDateOfYear(-1);
        }
    },

    /**
     * Custom returns the same date-without-time value from both getters, so start and end are
     * equal.
     */
    Custom("Custom") {
        @Override
        public Date getStartDate() {
            return DateUtil.getCurrentDateWithoutTimeStamp();
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getCurrentDateWithoutTimeStamp();
        }
    }
    ;

    /**
     * Holds the lookup key that fills dateRangeMap; each constant passes its own name here, but
     * the map is keyed by getValue(), not name().
     */
    private String mDateRange;
    DateRangeEnum(String dateRange) {
         mDateRange = dateRange;
    }

    public String getValue() {
        return this.mDateRange;
    }

    /**
     * The TreeMap uses String.CASE_INSENSITIVE_ORDER, so "last7days" and "LAST7DAYS" both resolve
     * to Last7Days.
     */
    private static Map<String, DateRangeEnum> dateRangeMap;

    public abstract Date getStartDate();
    public abstract Date getEndDate();

    static {
        // Enum constants are constructed before this static block runs, so values() already
        // returns every constant when the map is filled.
        dateRangeMap = new TreeMap<String, DateRangeEnum> (String.CASE_INSENSITIVE_ORDER);
        for (DateRangeEnum dateRangeEnum : values()) {
            dateRangeMap.put(dateRangeEnum.getValue(), dateRangeEnum);
        }
    }

    /**
     * A null name reaches the case-insensitive comparator and throws NullPointerException there
     * rather than the IllegalArgumentException below.
     */
    public static DateRangeEnum getInstance(String dateRange) {
        DateRangeEnum dateRangeEnum = dateRangeMap.get(dateRange);
        // An unknown name, such as "Last14Days", throws an IllegalArgumentException that has no
        // message.
        if(dateRangeEnum == null) {
            throw new IllegalArgumentException();
        }
        return dateRangeEnum;
    }
}
