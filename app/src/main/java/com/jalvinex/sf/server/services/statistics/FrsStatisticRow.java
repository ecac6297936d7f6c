package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FrsStatisticKey;

import java.util.Date;

/**
 * Row of a {@link FrsStatisticList}: the statistic of one project for one day.
 */
public class FrsStatisticRow extends CustomDataRow {

    private static final long serialVersionUID = 2024532985650237814L;

    private FrsStatisticKey mId;

    private String mContext;

    private Date mStatDate;

    private int mCreated;

    private int mEdited;

    private int mDownloaded;

    /**
     * @return the id of the statistic
     */
    public FrsStatisticKey getId() {
        return mId;
    }

    public void setId(FrsStatisticKey id) {
        mId = id;
    }

    /**
     * @return the path of the project the statistic is about
     */
    public String getContext() {
        return mContext;
    }

    public void setContext(String context) {
        mContext = context;
    }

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
     * @return the number of files created that day
     */
    public int getCreated() {
        return mCreated;
    }

    public void setCreated(int created) {
        mCreated = created;
    }

    /**
     * @return the number of files edited that day
     */
    public int getEdited() {
        return mEdited;
    }

    public void setEdited(int edited) {
        mEdited = edited;
    }

    /**
     * @return the number of file downloads that day
     */
    public int getDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(int downloaded) {
        mDownloaded = downloaded;
    }
}
