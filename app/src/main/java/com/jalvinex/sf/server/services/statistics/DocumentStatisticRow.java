package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Date;

/**
 * Row of a {@link DocumentStatisticList}: the statistic of one project for one day.
 */
public class DocumentStatisticRow extends CustomDataRow {

    private static final long serialVersionUID = -1284799382675720392L;

    private GuidKey mId;

    private String mContext;

    private Date mStatDate;

    private int mCreated;

    private int mEdited;

    private int mDownloaded;

    /**
     * @return the id of the statistic
     */
    public GuidKey getId() {
        return mId;
    }

    public void setId(GuidKey id) {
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
     * @return the number of documents created that day
     */
    public int getCreated() {
        return mCreated;
    }

    public void setCreated(int created) {
        mCreated = created;
    }

    /**
     * @return the number of documents edited that day
     */
    public int getEdited() {
        return mEdited;
    }

    public void setEdited(int edited) {
        mEdited = edited;
    }

    /**
     * @return the number of document downloads that day
     */
    public int getDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(int downloaded) {
        mDownloaded = downloaded;
    }
}
