package com.jalvinex.sf.common.tracker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Helpers of the searches that look back a number of periods ("within the last 3 weeks").
 */
public final class SearchTrackerUtil {

    private SearchTrackerUtil() {
    }

    /**
     * @param period the period chosen on the search form: "hours", "days", "weeks", "months" or
     *            "years" (singular also accepted, case ignored)
     * @return the Calendar field to go back in; days for any other value
     */
    public static int convertPeriodToCalendarField(String period) {
        String name = (period == null) ? "" : period.trim().toLowerCase(Locale.ENGLISH);
        if (name.startsWith("hour")) {
            return Calendar.HOUR_OF_DAY;
        } else if (name.startsWith("week")) {
            return Calendar.WEEK_OF_YEAR;
        } else if (name.startsWith("month")) {
            return Calendar.MONTH;
        } else if (name.startsWith("year")) {
            return Calendar.YEAR;
        }
        return Calendar.DAY_OF_MONTH;
    }
}
