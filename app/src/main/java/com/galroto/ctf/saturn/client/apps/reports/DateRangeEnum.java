/*
 * Named relative date ranges, each working out its own start and end Date from the current time
 * through DateUtil at the moment it is called. A static case-insensitive map from each constant's
 * string value to the constant lets getInstance turn a request string into a range.
 * Periods-to-date end at today's date with the time stripped. Fixed "previous" periods ask
 * DateUtil for the prior week, month, quarter or year through an offset of -1, where the to-date
 * variants use 0.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.jalvinex.sf.common.util.DateUtil;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public enum DateRangeEnum {
    /**
     * The start is built from new Date() and so keeps the current time of day, while the end comes
     * from DateUtil.getPreviousDate. The 30 and 90 day constants follow the same pattern.
     */
    Last7Days("Last7Days") {
        @Override
        public Date getStartDate() {
            // For a call made at 14:00 on day 10 of a month, this is 14:00 on day 3.
            return DateUtil.addDays(new Date(), -7);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getPreviousDate(new Date());
        }
    },
    Last30Days("Last30Days") {
        @Override
        public Date getStartDate() {
            return DateUtil.addDays(new Date(), -30);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getPreviousDate(new Date());
        }
    },
    Last90Days("Last90Days") {
        @Override
        public Date getStartDate() {
            return DateUtil.addDays(new Date(), -90);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getPreviousDate(new Date());
        }
    },
    /**
     * The to-date ranges pass offset 0 to select the current period. They all share the same end,
     * today without a time part.
     */
    WeekToDate("WeekToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfWeek(0);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getCurrentDateWithoutTimeStamp();
        }
    },
    BusinessWeekToDate("BusinessWeekToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfBusinessWeek(0);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getCurrentDateWithoutTimeStamp();
        }
    },
    MonthToDate("MonthToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfMonth(0);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getCurrentDateWithoutTimeStamp();
        }
    },
    QuarterToDate("QuarterToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfQuarter();
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getCurrentDateWithoutTimeStamp();
        }
    },
    YearToDate("YearToDate") {
        @Override
        public Date getStartDate() {
            return DateUtil.getStartDateOfYear(0);
        }

        @Override
        public Date getEndDate() {
            return DateUtil.getCurrentDateWithoutTimeStamp();
        }
    },
    /**
     * The previous-period ranges pass offset -1 for both ends. The quarter variants instead use
     * dedicated DateUtil methods with no offset.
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
     * Both ends are today, which gives a one-day range until some other code supplies custom
     * bounds.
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
    };
    
    /**
     * CASE_INSENSITIVE_ORDER makes lookups ignore case, so "last7days" and "LAST7DAYS" both
     * resolve to Last7Days. Static fields of an enum are initialised after all of its constants,
     * so the constructor could not fill this map; the static block below does it instead.
     */
    private static Map<String, DateRangeEnum> dateRangeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    // Initialize the map to get the reference of the instances 
    static
    {
        // Keys come from getValue, which for every constant here equals the constant's name.
        for (DateRangeEnum dateRange : DateRangeEnum.values())
            dateRangeMap.put(dateRange.getValue(), dateRange);
    }

    /**
     * The string given here becomes the map key and the value that getInstance matches against.
     */
    DateRangeEnum(String dateRange) {
        mDateRange = dateRange;
    }
    
    private String mDateRange;

    public String getValue()
    {
        return mDateRange;
    }

    public abstract Date getStartDate();
    public abstract Date getEndDate();

    /**
     * Fetch the instance corresponding to the incoming string
     * @param  value string used to decide the instance
     * @return DateRangeEnum, where value and getValue() should be equal ignoring the character case
     */
    public static DateRangeEnum getInstance(String value) {
      DateRangeEnum result = null;
      // An unknown value throws an IllegalArgumentException with no message. A null value makes
      // the case-insensitive comparator throw a NullPointerException instead.
      if ((result = dateRangeMap.get(value)) == null)
            throw new IllegalArgumentException ();

      return result;
   }

}
