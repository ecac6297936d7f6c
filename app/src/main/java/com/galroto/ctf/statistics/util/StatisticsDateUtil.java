package com.galroto.ctf.statistics.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic for the daily statistics. A statistic period is one calendar day in the time
 * zone of the server, and a period is named by its first instant (midnight).
 */
public final class StatisticsDateUtil {

    private StatisticsDateUtil() {
    }

    /**
     * @param date a point in time
     * @return the start (midnight) of the day the date lies in
     */
    public static Date getFloorOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @param date a point in time
     * @return the start of the day after the day the date lies in
     */
    public static Date getNextDate(Date date) {
        return addDays(date, 1);
    }

    /**
     * @param date a point in time
     * @return the start of the day before the day the date lies in
     */
    public static Date getPreviousDate(Date date) {
        return addDays(date, -1);
    }

    /**
     * @return true if both dates lie in the same day; false if either is null
     */
    public static boolean isSameStatisticPeriod(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return getFloorOfDate(date1).equals(getFloorOfDate(date2));
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getFloorOfDate(date));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
