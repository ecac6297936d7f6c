/*
 * Named relative date ranges, where each constant computes its own start and end from the current
 * clock through DateUtil on every call. Results therefore move with the day on which they are
 * requested. Constants are found by their value string through a case-insensitive lookup built
 * once at class load. Custom returns the current date for both ends, and callers reading a custom
 * range take the dates from the request instead.
 */
package com.galroto.ctf.rest.reports.handlers;

import com.jalvinex.sf.common.util.DateUtil;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public enum DateRangeEnum {

	/**
	 * Start comes from DateUtil.addDays(now, -7) and end from DateUtil.getPreviousDate(now). The
	 * 30- and 90-day constants follow the same pattern.
	 */
	Last7Days("Last7Days") {
		public Date getStartDate() {
			return DateUtil.addDays(new Date(), -7);
		}

		public Date getEndDate() {
			return DateUtil.getPreviousDate(new Date());
		}
	},

	Last30Days("Last30Days") {
		public Date getStartDate() {
			return DateUtil.addDays(new Date(), -30);
		}

		public Date getEndDate() {
			return DateUtil.getPreviousDate(new Date());
		}
	},

	Last90Days("Last90Days") {
		public Date getStartDate() {
			return DateUtil.addDays(new Date(), -90);
		}

		public Date getEndDate() {
			return DateUtil.getPreviousDate(new Date());
		}
	},

	/**
	 * To-date ranges end at DateUtil's current date without a time part. Their start comes from a
	 * DateUtil start-of-period call with offset 0, while the Previous constants below pass -1.
	 */
	WeekToDate("WeekToDate") {
		public Date getStartDate() {
			return DateUtil.getStartDateOfWeek(0);
		}

		public Date getEndDate() {
			return DateUtil.getCurrentDateWithoutTimeStamp();
		}
	},

	BusinessWeekToDate("BusinessWeekToDate") {
		public Date getStartDate() {
			return DateUtil.getStartDateOfBusinessWeek(0);
		}

		public Date getEndDate() {
			return DateUtil.getCurrentDateWithoutTimeStamp();
		}
	},

	MonthToDate("MonthToDate") {
		public Date getStartDate() {
			return DateUtil.getStartDateOfMonth(0);
		}

		public Date getEndDate() {
			return DateUtil.getCurrentDateWithoutTimeStamp();
		}
	},
	QuarterToDate("QuarterToDate") {
		public Date getStartDate() {
			return DateUtil.getStartDateOfQuarter();
		}

		public Date getEndDate() {
			return DateUtil.getCurrentDateWithoutTimeStamp();
		}
	},

	YearToDate("YearToDate") {
		public Date getStartDate() {
			return DateUtil.getStartDateOfYear(0);
		}

		public Date getEndDate() {
			return DateUtil.getCurrentDateWithoutTimeStamp();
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

	Custom("Custom") {
		public Date getStartDate() {
			return DateUtil.getCurrentDateWithoutTimeStamp();
		}

		public Date getEndDate() {
			return DateUtil.getCurrentDateWithoutTimeStamp();
		}
	};

	/**
	 * Lookup key for getInstance, matched ignoring case.
	 */
	private String mDateRange;

	public String getValue() {
		return mDateRange;
	}

	private DateRangeEnum(String dateRange) {
		this.mDateRange = dateRange;
	}

	private static Map<String, DateRangeEnum> dateRangeMap;

	static {
		// This block runs after every constant exists, so values() is complete.
		// CASE_INSENSITIVE_ORDER lets "last7Days" and "LAST7DAYS" both find Last7Days.
		DateRangeEnum.dateRangeMap = new TreeMap<String, DateRangeEnum>(
				String.CASE_INSENSITIVE_ORDER);
		for (DateRangeEnum dateRange : DateRangeEnum.values()) {
			DateRangeEnum.dateRangeMap.put(dateRange.getValue(), dateRange);
		}
	}

	public abstract Date getStartDate();

	public abstract Date getEndDate();

	/**
	 * Throws IllegalArgumentException with no message for an unknown value rather than returning
	 * null.
	 */
	public static DateRangeEnum getInstance(String value) {
		DateRangeEnum result = DateRangeEnum.dateRangeMap.get(value);
		if (result == null) {
			throw new IllegalArgumentException();
		}
		return result;
	}
}
