package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.text.StringUtil;

import org.json.simple.JSONArray;

/**
 * Holder for summary burn-down data.
 */
public class BurndownSummary
{

    /** Dates. */
    private JSONArray mDates;

    /** Effort open at P0. */
    private JSONArray mEffortP0;

    /** Effort open at P1. */
    private JSONArray mEffortP1;

    /** Effort open at P2. */
    private JSONArray mEffortP2;

    /** Effort open at P3. */
    private JSONArray mEffortP3;

    /** Effort open at P4. */
    private JSONArray mEffortP4;

    /** Effort open at P5. */
    private JSONArray mEffortP5;

    /** P0 points count. */
    private JSONArray mPointsP0;

    /** P1 points count. */
    private JSONArray mPointsP1;

    /** P2 points count. */
    private JSONArray mPointsP2;

    /** P3 points count. */
    private JSONArray mPointsP3;

    /** P4 points count. */
    private JSONArray mPointsP4;

    /** P5 points count. */
    private JSONArray mPointsP5;

    /**
     * Entries may be null, because estEffort is an Integer that is stored as given.
     */
    private JSONArray mEstEffort;

    /**
     * Entries are null when the posted string is empty. A non-numeric string makes
     * Float.parseFloat throw NumberFormatException.
     */
    private JSONArray mVelocityEffort;

    private JSONArray mVelocityPoints;

    /**
     * Create a new summary.
     */
    public BurndownSummary()
    {
        // All arrays start empty. Rows are written to every array together so that index i means
        // the same row in each.
        mDates = new JSONArray();
        mEffortP0 = new JSONArray();
        mEffortP1 = new JSONArray();
        mEffortP2 = new JSONArray();
        mEffortP3 = new JSONArray();
        mEffortP4 = new JSONArray();
        mEffortP5 = new JSONArray();
        mPointsP0 = new JSONArray();
        mPointsP1 = new JSONArray();
        mPointsP2 = new JSONArray();
        mPointsP3 = new JSONArray();
        mPointsP4 = new JSONArray();
        mPointsP5 = new JSONArray();
        mEstEffort = new JSONArray();
        mVelocityEffort = new JSONArray();
        mVelocityPoints = new JSONArray();
    }

    /**
     * Getters return the live arrays. Adding to one directly breaks the row alignment with the
     * others.
     */
    public JSONArray getDates()
    {
        return mDates;
    }

    public JSONArray getEstEffort()
    {
        return mEstEffort;
    }

    public JSONArray getEffortP0()
    {
        return mEffortP0;
    }

    public JSONArray getEffortP1()
    {
        return mEffortP1;
    }

    public JSONArray getEffortP2()
    {
        return mEffortP2;
    }

    public JSONArray getEffortP3()
    {
        return mEffortP3;
    }

    public JSONArray getEffortP4()
    {
        return mEffortP4;
    }

    public JSONArray getEffortP5()
    {
        return mEffortP5;
    }

    public JSONArray getVelocityEffort()
    {
        return mVelocityEffort;
    }

    public JSONArray getVelocityPoints()
    {
        return mVelocityPoints;
    }

    public JSONArray getPointsP0()
    {
        return mPointsP0;
    }

    public JSONArray getPointsP1()
    {
        return mPointsP1;
    }

    public JSONArray getPointsP2()
    {
        return mPointsP2;
    }

    public JSONArray getPointsP3()
    {
        return mPointsP3;
    }

    public JSONArray getPointsP4()
    {
        return mPointsP4;
    }

    public JSONArray getPointsP5()
    {
        return mPointsP5;
    }

    private Float parseVelocityData(String velocityData)
    {
        return StringUtil.isEmpty(velocityData) ? null : Float.parseFloat(velocityData);
    }

    /**
     * Add data for a given index row.
     * 
     * @param index
     *            the index in the JSONArrays at which to store the data
     * @param date
     *            string representation of the date
     * @param effortP0
     *            effort that is P0
     * @param effortP1
     *            effort that is P1
     * @param effortP2
     *            effort that is P2
     * @param effortP3
     *            effort that is P3
     * @param effortP4
     *            effort that is P4
     * @param effortP5
     *            effort that is P5
     * @param estEffort
     *            estimated effort
     * @param pointsP0
     *            points that are P0
     * @param pointsP1
     *            points that are P1
     * @param pointsP2
     *            points that are P2
     * @param pointsP3
     *            points that are P3
     * @param pointsP4
     *            points that are P4
     * @param pointsP5
     *            points that are P5
     * @param velocityEffort
     *            string representation of the velocityEffort (may be null)
     * @param velocityPoints
     *            string representation of the velocityPoints (may be null)
     */
    public void addSummaryData(int index, String date, int effortP0, int effortP1, int effortP2, int effortP3,
            int effortP4, int effortP5, Integer estEffort, int pointsP0, int pointsP1, int pointsP2, int pointsP3,
            int pointsP4, int pointsP5, String velocityEffort, String velocityPoints)
    {
        // JSONArray is an ArrayList, so add(index, ...) inserts and shifts later entries rather
        // than replacing them. The index must be between 0 and the current size, or
        // IndexOutOfBoundsException is thrown.
        mDates.add(index, date);
        mEffortP0.add(index, effortP0);
        mEffortP1.add(index, effortP1);
        mEffortP2.add(index, effortP2);
        mEffortP3.add(index, effortP3);
        mEffortP4.add(index, effortP4);
        mEffortP5.add(index, effortP5);
        mEstEffort.add(index, estEffort);
        mPointsP0.add(index, pointsP0);
        mPointsP1.add(index, pointsP1);
        mPointsP2.add(index, pointsP2);
        mPointsP3.add(index, pointsP3);
        mPointsP4.add(index, pointsP4);
        mPointsP5.add(index, pointsP5);
        mVelocityEffort.add(index, parseVelocityData(velocityEffort));
        mVelocityPoints.add(index, parseVelocityData(velocityPoints));
    }

    /**
     * Add summarized values.
     * 
     * @param date
     *            string representation of the date
     * @param effortP0
     *            effort that is P0
     * @param effortP1
     *            effort that is P1
     * @param effortP2
     *            effort that is P2
     * @param effortP3
     *            effort that is P3
     * @param effortP4
     *            effort that is P4
     * @param effortP5
     *            effort that is P5
     * @param estEffort
     *            estimated effort
     * @param pointsP0
     *            points that are P0
     * @param pointsP1
     *            points that are P1
     * @param pointsP2
     *            points that are P2
     * @param pointsP3
     *            points that are P3
     * @param pointsP4
     *            points that are P4
     * @param pointsP5
     *            points that are P5
     * @param velocityEffort
     *            string representation of the velocityEffort (may be null)
     * @param velocityPoints
     *            string representation of the velocityPoints (may be null)
     */
    public void addSummaryData(String date, int effortP0, int effortP1, int effortP2, int effortP3, int effortP4,
            int effortP5, Integer estEffort, int pointsP0, int pointsP1, int pointsP2, int pointsP3, int pointsP4,
            int pointsP5, String velocityEffort, String velocityPoints)
    {
        // Appends at the end, using the date count as the row count. For example, after 3 rows the
        // next one goes to index 3.
        addSummaryData(mDates.size(), date, effortP0, effortP1, effortP2, effortP3, effortP4, effortP5, estEffort,
                pointsP0, pointsP1, pointsP2, pointsP3, pointsP4, pointsP5, velocityEffort, velocityPoints);
    }
}
