package com.galroto.ctf.statistics;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * A statistics request is for the day its date lies in: the daily rows it looks up by date (at or after it) are dated
 * midnight, so a request for 17:30 that kept its time would never find the row it creates.
 */
public class StatisticRequestTest {

    @Test
    public void aRequestIsForTheDayOfItsDate() {
        FrsStatisticRequest request = new FrsStatisticRequest("projects.p",
                new GregorianCalendar(2026, Calendar.DECEMBER, 14, 17, 30).getTime(), "downloaded", 1);
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 14).getTime(), request.getStatDate());
    }
}
