/*
 * Checks that StatisticsDateUtil treats one calendar day as a statistics period. The floor of a
 * time is its midnight, and two times of one day share a period while a null date shares none.
 * Next and previous dates step a whole day, even across a month end.
 */
package com.galroto.ctf.statistics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class StatisticsDateUtilTest {

    private static Date date(int year, int month, int day, int hour) {
        return new GregorianCalendar(year, month, day, hour, 30).getTime();
    }

    @Test
    public void periodsAreDays() {
        // The helper at hour 0 gives half past midnight, so subtracting 30 minutes gives the
        // midnight that the floor of the afternoon time must equal.
        assertEquals(date(2020, Calendar.MARCH, 1, 0).getTime() - 30 * 60 * 1000L,
                StatisticsDateUtil.getFloorOfDate(date(2020, Calendar.MARCH, 1, 17)).getTime());
        assertTrue(StatisticsDateUtil.isSameStatisticPeriod(date(2020, Calendar.MARCH, 1, 1), date(2020, Calendar.MARCH, 1, 23)));
        assertFalse(StatisticsDateUtil.isSameStatisticPeriod(date(2020, Calendar.MARCH, 1, 1), null));
    }

    @Test
    public void nextAndPreviousCrossMonths() {
        // The result is compared with a floor, so getNextDate returns the following day's
        // midnight, here rolling from a leap day into the next month.
        assertEquals(StatisticsDateUtil.getFloorOfDate(date(2020, Calendar.MARCH, 1, 5)),
                StatisticsDateUtil.getNextDate(date(2020, Calendar.FEBRUARY, 29, 12)));
        assertEquals(StatisticsDateUtil.getFloorOfDate(date(2020, Calendar.FEBRUARY, 29, 5)),
                StatisticsDateUtil.getPreviousDate(date(2020, Calendar.MARCH, 1, 12)));
    }
}
