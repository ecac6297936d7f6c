package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ArtifactStatisticKey;

import java.util.Date;

/**
 * Row of a {@link ArtifactStatisticList}: the statistic of one project for one day.
 */
public class ArtifactStatisticRow extends CustomDataRow {

    private static final long serialVersionUID = 2705519469839774631L;

    private ArtifactStatisticKey mId;

    private String mContext;

    private Date mStatDate;

    private int mCreated;

    private int mEdited;

    private int mOpen;

    private int mClosed;

    /**
     * @return the id of the statistic
     */
    public ArtifactStatisticKey getId() {
        return mId;
    }

    public void setId(ArtifactStatisticKey id) {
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
     * @return the number of artifacts created that day
     */
    public int getCreated() {
        return mCreated;
    }

    public void setCreated(int created) {
        mCreated = created;
    }

    /**
     * @return the number of artifacts edited that day
     */
    public int getEdited() {
        return mEdited;
    }

    public void setEdited(int edited) {
        mEdited = edited;
    }

    /**
     * @return the number of artifacts open that day
     */
    public int getOpen() {
        return mOpen;
    }

    public void setOpen(int open) {
        mOpen = open;
    }

    /**
     * @return the number of artifacts closed that day
     */
    public int getClosed() {
        return mClosed;
    }

    public void setClosed(int closed) {
        mClosed = closed;
    }
}
