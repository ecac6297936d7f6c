/*
 * Builds SfCategoryDataset charts with a single series and reads back their DataValue arrays. One
 * chart is monthly and fed through addData with averaging. The other is weekly and fed through add
 * with summing.
 */
package com.jalvinex.sf.client.apps.global;

import static org.junit.Assert.assertEquals;

import com.jalvinex.sf.client.common.BundledActionMessage;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

/**
 * A chart's bucket that averages its values reports the mean of the values added to it, and values of
 * one period at any time of day fall into one bucket.
 */
public class SfCategoryDatasetTest {

    @Test
    public void anAveragedBucketReportsTheMeanOfItsValues() {
        SfCategoryDataset dataset = new SfCategoryDataset(Locale.US, SfCategoryDataset.FREQUENCY_MONTHLY);
        BundledActionMessage series = new BundledActionMessage("statistics.created");
        // Both dates fall in one month, so they share a bucket, and AGGREGATION_AVG gives (2 + 4)
        // / 2 = 3.
        dataset.addData(2, series, new GregorianCalendar(2026, Calendar.MARCH, 5).getTime(), SfCategoryDataset.AGGREGATION_AVG, "#cf00dd");
        dataset.addData(4, series, new GregorianCalendar(2026, Calendar.MARCH, 20).getTime(), SfCategoryDataset.AGGREGATION_AVG, "#cf00dd");
        SfCategoryDataset.DataValue[] values = dataset.getDataValues();
        assertEquals(1, values.length);
        assertEquals(3, values[0].getValue());
    }

    @Test
    public void valuesOfOneWeekAtDifferentTimesOfDayAreAddedUpInOneCategory() {
        SfCategoryDataset dataset = new SfCategoryDataset(Locale.US, SfCategoryDataset.FREQUENCY_WEEKLY);
        BundledActionMessage series = new BundledActionMessage("statistics.created");
        // Different days and times of day in one week share a weekly category, and AGGREGATION_SUM
        // gives 2 + 5 = 7.
        dataset.add(2, series, new GregorianCalendar(2026, Calendar.MARCH, 3, 9, 15).getTime(), SfCategoryDataset.AGGREGATION_SUM);
        dataset.add(5, series, new GregorianCalendar(2026, Calendar.MARCH, 5, 17, 40).getTime(), SfCategoryDataset.AGGREGATION_SUM);
        SfCategoryDataset.DataValue[] values = dataset.getDataValues();
        assertEquals(1, values.length);
        // The value is compared as a float with zero tolerance, so the sum must be exactly 7,
        // whatever number type holds it.
        assertEquals(7f, values[0].getValue().floatValue(), 0f);
    }
}
