package com.galroto.ctf.statistics;

import com.galroto.ctf.statistics.util.StatisticsDateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * A request to change one counter of the daily statistics of a context (a project path) on a
 * date: the property names the counter, e.g. "created" or "edited", and the action says how to
 * change it: 1 adds, 2 subtracts and 3 leaves it unchanged (the request then only makes sure that
 * the statistics of the date exist).
 */
public abstract class StatisticRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final String context;
    private final Date statDate;
    private final String property;
    private final int action;

    /**
     * @param type the kind of statistics, e.g. "artifact", which decides who processes the request
     * @param context the project path
     * @param statDate a point in time of the day of the statistics
     * @param property the counter to change, or null for none
     * @param action 1 to add, 2 to subtract, 3 for no change
     */
    protected StatisticRequest(String type, String context, Date statDate, String property, int action) {
        this.type = type;
        this.context = context;
        // the statistics are daily: a request is for the day its date lies in
        this.statDate = StatisticsDateUtil.getFloorOfDate(statDate);
        this.property = property;
        this.action = action;
    }

    public String getType() {
        return type;
    }

    public String getContext() {
        return context;
    }

    public Date getStatDate() {
        return statDate;
    }

    public String getProperty() {
        return property;
    }

    public int getAction() {
        return action;
    }
}
