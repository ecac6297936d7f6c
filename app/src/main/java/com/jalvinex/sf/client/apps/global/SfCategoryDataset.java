package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.RequestUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * This class provides a simple category dataset object for charts.
 * Values can optionally be grouped by a date frequency.
 */
public class SfCategoryDataset {

    public static final int FREQUENCY_NONE = 0;
    public static final int FREQUENCY_DAILY = 1;
    public static final int FREQUENCY_WEEKLY = 2;
    public static final int FREQUENCY_MONTHLY = 3;
    public static final int FREQUENCY_YEARLY = 4;

    public static final int AGGREGATION_SUM = 1;
    public static final int AGGREGATION_AVG = 2;

    private DateFormat mDayFormatter;
    private DateFormat mMonthFormatter;
    private DateFormat mYearFormatter;
    private DateFormat mDateFormatter;

    /**
     * Insertion order is kept, so getDataValues returns entries in the order their keys first
     * appeared. Adding to an existing key does not move it.
     */
    private Map mDataValues = new LinkedHashMap();
    /**
     * Set once any added value is above zero and never cleared. Zero and negative values leave it
     * false.
     */
    private boolean mHasNonZeroData = false;
    private int mFrequency = FREQUENCY_NONE;
    private Locale mLocale = null;

    /**
     * Constructor.
     *
     * @param locale the locale for format the date string
     */
    public SfCategoryDataset(Locale locale) {
        this(locale, FREQUENCY_NONE);
    }

    /**
     * Constructor.
     *
     * @param frequency The frequency we will use for date values.
     * @param locale the locale for format the date string
     */
    public SfCategoryDataset(Locale locale, int frequency) {

        // The frequency is not checked here. The category add accepts only FREQUENCY_NONE, and the
        // date add throws for NONE or any unknown value.
        mFrequency = frequency;
        mLocale = locale;
        // SimpleDateFormat instances are not thread-safe, so one dataset must not be filled from
        // several threads at once.
        mDayFormatter = new SimpleDateFormat("MM/dd", locale);
        mMonthFormatter = new SimpleDateFormat("MMM yyyy", locale);
        mYearFormatter = new SimpleDateFormat("yyyy", locale);
    }

    /**
     * Add a value to the chart dataset.
     *
     * @param value    The value.
     * @param category The category (in this case, maps to a series name, like
     *                 the Bug Field name).
     * @param series   The series name (in this case, a grouping of categories,
     *                 like the company or group names).
     */
    public void add(Number value, BundledActionMessage series, BundledActionMessage category) {

        // This case only valid using FREQUENCY_NONE (no frequency).
        if (mFrequency != FREQUENCY_NONE) {
            // Category/series values and date-bucketed values can't share a dataset. This overload
            // needs FREQUENCY_NONE.
            throw new SfSystemException();
        }

        // Check for non-zero data if it is still false.
        if (!mHasNonZeroData && value.floatValue() > 0) {

            // A null value throws NullPointerException at the floatValue check before anything is
            // stored.
            mHasNonZeroData = true;
        }

        // Add item to list.
        mDataValues.put(series + "!" + category,
                        new DataValue(value, category, series));
    }

    /**
     * Returns true if the dataset contains some non-zero data.
     *
     * @return True if the dataset contains some non-zero data.
     */
    public boolean hasNonZeroData() {

        return mHasNonZeroData;
    }

    /**
     * Returns the frequency defined for this dataset.
     *
     * @return The frequency.
     */
    public Integer getFrequency() {

        // Autoboxed from the int field, so it is never null.
        return mFrequency;
    }

    /**
     * Add a value for a specific series, category, and date.  When we add
     * a value for the same series and within the same frequency (ie, same
     * category is frequency is NONE), the value is ADDED rather than over-
     * writing.
     *
     * @param value    The series item value.
     * @param series   The series identifier (the grouping of categories).
     * @param category The category within the series (when adding a value, this
     *                 category is automatically adjusted based on the given
     *                 frequency).
     */
    public void add(Number value, BundledActionMessage series,
        Date category, int aggregation) {

        // Determine the frequency date.
        Date baseDate = getFrequencyDate(category);

        // The map key is based on the frequency date and the series.  This means
        // that even if a day is being added (if the frequency is WEEKLY) and the
        // added value is unique to its day, when counted up within the week frequency
        // it is treated as cumulative with the day's siblings which happen within the
        // same week.
        String statKey = DateUtil.formatSystemDate(baseDate) + series.getKey();

        // Check for non-zero data if it is still false.
        if (!mHasNonZeroData && value.floatValue() > 0) {
            // don't give effect to negative values
            mHasNonZeroData = true;
        }

        // Add item to list.  If it does not exist for the series/category, we
        // create a new entry.  If it exists, we obtain the value and add the
        // value to the old value.  This is only relevant for values where we
        // have aggregated the data from a set of dates (frequency).
        DataValue dataValue = (DataValue) mDataValues.get(statKey);

        // Take action based on need to create a new dataset or not.  If the data value object
        // does not exist yet in the internal data structure, we must create it.  Otherwise,
        // we add to it.
        if (dataValue == null) {

            // Determine the category string for the dataset cell.  The category string
            // is used for being the dimension X axis for the dataset (the series elements
            // are plotted across that axis).  The date is formatted into a localized
            // string based on the frequency.
            String dateString = null;
            // The label is built only when a bucket is first created. Later values in the same
            // bucket reuse it.
            switch (mFrequency) {

                case (FREQUENCY_DAILY) :
                    dateString = mDayFormatter.format(baseDate);
                    break;

                case (FREQUENCY_WEEKLY) :

                    // Create the date string.  It is set to be a range as a series of
                    // localized strings.
                    Calendar endCal = Calendar.getInstance(mLocale);
                    endCal.setTime(baseDate);
                    // Adding 6 days gives the week's last day and rolls into the next month when
                    // needed. For example, a week starting on the 29th of a 31-day month ends on
                    // the 4th.
                    endCal.add(Calendar.DAY_OF_WEEK, 6);
                    dateString = mDayFormatter.format(baseDate) + " - "
                                 + mDayFormatter.format(endCal.getTime());
                    break;

                case (FREQUENCY_MONTHLY) :
                    dateString = mMonthFormatter.format(baseDate);
                    break;

                case (FREQUENCY_YEARLY) :
                    dateString = mYearFormatter.format(baseDate);
                    break;

                default :
                    // Same frequencies as getFrequencyDate, which has already thrown for any other
                    // value.
                    throw new SfSystemException();
            }

            // Create new data value object.
            dataValue = new DataValue(value, dateString, series, aggregation);

            // Insert new dataset item.
            mDataValues.put(statKey, dataValue);
        }
        else {

            // Add to it, leave averaging to it.
            dataValue.addToValue(value);
        }
    }

    /**
     * Adds a date value to the time series.  The date can be any granularity
     * desired, up to the millisecond level.  The date will be floored to the
     * day level.  If a frequency is set and the key already exists for the
     * same time period (determined by the frequency), the new value is added
     * to the old.
     *
     * @param value the series item value.
     * @param series the series this value is associated with.
     * @param date the relative TimeInstances point this data will be added to.
     */
    public void addData(Number value, BundledActionMessage series,
        Date date, int aggregation, String color) {

        // Determine the frequency date (if a frequency is set).
        Date baseDate;

        // Without a frequency, just go with the date we were given.
        if (mFrequency == FREQUENCY_NONE) {
            // No bucketing: the key uses the date as given, though the stored date is passed
            // through DateUtil.getFloorOfDate.
            baseDate = date;
        }

        // Otherwise, determine the frequency relative date.
        else {
            baseDate = getFrequencyDate(date);
        }

        // The map key is based on the frequency date and the series.  This means
        // that even if a day is being added (if the frequency is WEEKLY) and the
        // added value is unique to its day, when counted up within the week frequency
        // it is treated as cumulative with the day's siblings which happen within the
        // same week.
        String statKey = series.getKey() + "!" + DateUtil.formatSystemDate(baseDate);

        // Check for non-zero data if it is still false.
        if (!mHasNonZeroData && value.floatValue() > 0) {

            mHasNonZeroData = true;
        }

        // Add item to list.  If it does not exist for the TimeInstances/series,
        // we create a new entry.  If it exists, we obtain the value and add the
        // value to the old value.  Not that this is only relevant for values where
        // we have aggregated the data from a set of dates (frequency).
        DataValue dataValue = (DataValue) mDataValues.get(statKey);

        // For an existing bucket, the aggregation and color passed on this call are ignored. The
        // first call's values stay.
        if (dataValue == null) {

            // Create a new data value object.
            dataValue = new DataValue(value, DateUtil.getFloorOfDate(baseDate),
                series, aggregation, color);

            // Insert new dataset item.
            mDataValues.put(statKey, dataValue);
        }
        else {

            // After this the stored value is a Float, even if Integers were added.
            dataValue.addToValue(value);
        }
    }

    /**
     * Returns the date based on the frequency of the category dataset.
     * For instance, if the frequency is weekly, the first day of the
     * week will be returned for any given date.
     *
     * @param date The date to "round" as a frequency point.
     * @return The floored frequency date.
     */
    private Date getFrequencyDate(Date date) {

        // Daily requires no modification (daily is default level).
        if (mFrequency == FREQUENCY_DAILY) {

            // Returned unchanged, time of day included. Both adds key on the day, so values of
            // one day merge.
            return date;
        }

        // Non-daily require adjustments to get to a specified point in the calendar.
        Calendar baseCal = Calendar.getInstance(mLocale);
        baseCal.setTime(date);
        switch (mFrequency) {

            case (FREQUENCY_WEEKLY) :
                // The first day of the week comes from mLocale's Calendar, so week buckets differ
                // by locale (e.g. Sunday or Monday start).
                baseCal.set(Calendar.DAY_OF_WEEK, baseCal.getFirstDayOfWeek());
                break;

            case (FREQUENCY_MONTHLY) :
                baseCal.set(Calendar.DAY_OF_MONTH, 1);
                break;

            case (FREQUENCY_YEARLY) :
                baseCal.set(Calendar.DAY_OF_YEAR, 1);
                break;

            default :
                throw new SfSystemException();
        }

        // Only day fields are moved. The input's hours, minutes and milliseconds stay in the
        // result.
        return baseCal.getTime();
    }

    /**
     * Returns the array of data values.
     * @return array of data values.
     */
    public DataValue[] getDataValues() {
        // Returns a new array, in map insertion order.
        return ((DataValue[]) mDataValues.values().toArray(new DataValue[0]));
    }

    /* -------------------------------------------------------- */
    /* DataValue - internal class (data holder)                 */
    /* -------------------------------------------------------- */
    public class DataValue {

        private Number mValue;
        private BundledActionMessage mCategory;
        private BundledActionMessage mSeries;
        private String mCategoryString;
        private int mAggregation;
        private int mDataCount = 1;
        private Date mDateValue;
        private String mColor;

        /**
         * Aggregation stays 0 (neither SUM nor AVG), so getValue returns the raw total. With no
         * date set, getDateValue returns the current time.
         */
        DataValue(Number value, BundledActionMessage category,
            BundledActionMessage column) {

            // Set values/keys.
            mValue = value;
            mCategory = category;
            mSeries = column;
        }

        DataValue(Number value, String category, BundledActionMessage column,
            int aggregation) {

            // Set values/keys.
            mValue = value;
            mCategoryString = category;
            mSeries = column;
            mAggregation = aggregation;
        }

        DataValue(Number value, Date dateValue, BundledActionMessage column,
            int aggregation, String color) {

            mValue = value;
            mDateValue = dateValue;
            mSeries = column;
            mAggregation = aggregation;
            mColor = color;
        }

        void addToValue(Number number) {

            // A null on either side counts as zero.
            if (mValue == null) {

                mValue = Integer.valueOf(0);
            }
            if (number == null) {

                number = Integer.valueOf(0);
            }
            mValue = new Float(mValue.floatValue() + number.floatValue());
            mDataCount++;
        }

        public Number getValue() {

            // Negative totals are reported as 0. The stored total itself is left unchanged.
            if (this.mValue.floatValue() < 0f) {
                // don't give negative values
                return Integer.valueOf(0);
            }
            else if (mAggregation == AGGREGATION_AVG) {

                // Math.round of a float returns an int, so AVG yields a whole Integer. For
                // example, a total of 2.5 over a count of 1 gives 3.
                return Math.round(mValue.floatValue()/mDataCount);
            }

            return this.mValue;
        }

        public Date getDateValue() {

            if (mDateValue != null) {

                // With no stored date, each call returns a new current time, so repeated calls
                // differ.
                return mDateValue;
            }

            // If a date is not available within the data structure, then
            // we send back "today".
            return new Date();
        }

        public String getCategory(PageContext pageContext) {

            // Date-bucketed values carry a label already formatted with the dataset locale. The
            // user's locale is not applied to them.
            if (mCategoryString != null) {

                return mCategoryString;
            }

            // The locale comes from the user's request, not the dataset's mLocale.
            return Localizer.getLocalizedApplicationString(this.mCategory.getKey(),
                this.mCategory.getValues(), this.mCategory.getBundle(),
                RequestUtil.getUserLocale((HttpServletRequest) pageContext.getRequest()));
        }

        public String getSeries(PageContext pageContext) {

            return Localizer.getLocalizedApplicationString(this.mSeries.getKey(),
            this.mSeries.getValues(), this.mSeries.getBundle(),
            RequestUtil.getUserLocale((HttpServletRequest) pageContext.getRequest()));
        }

        public String getCategory(Locale userLocale) {

            if (mCategoryString != null) {

                return mCategoryString;
            }

            return Localizer.getLocalizedApplicationString(this.mCategory.getKey(),
                this.mCategory.getValues(), this.mCategory.getBundle(), userLocale);
        }

        public String getSeries(Locale userLocale) {

            return Localizer.getLocalizedApplicationString(this.mSeries.getKey(),
            this.mSeries.getValues(), this.mSeries.getBundle(), userLocale);
        }

        public String getColor() {
            return this.mColor;
        }
    }
}
