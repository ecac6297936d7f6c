package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.server.services.core.CustomDataRow;

import java.util.Date;

/**
 * Row of a {@link SiteStatisticList}: the number of projects and users of the site on one day.
 */
public class SiteStatisticRow extends CustomDataRow {

    private static final long serialVersionUID = 7707823683359707052L;

    private Date mStatDate;

    private Integer mProjectCount;

    private Integer mUserCount;

    /**
     * @return the day the statistic is about
     */
    public Date getStatDate() {
        return mStatDate;
    }

    public void setStatDate(Date statDate) {
        mStatDate = statDate;
    }

    /**
     * @return the number of projects that day
     */
    public Integer getProjectCount() {
        return mProjectCount;
    }

    public void setProjectCount(Integer projectCount) {
        mProjectCount = projectCount;
    }

    /**
     * @return the number of users that day
     */
    public Integer getUserCount() {
        return mUserCount;
    }

    public void setUserCount(Integer userCount) {
        mUserCount = userCount;
    }
}
