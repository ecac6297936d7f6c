package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.List;

/**
 * Holds the response type and the list of tracker details. Both are plain fields with no checks or
 * defaults.
 */
public class GetTrackerResponse {
    /**
     * @return the responseType
     */
    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    /**
     * @param responseType the responseType to set
     */
    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }

    /**
     * @return the trackers
     */
    public List<TrackerDetail> getTrackers() {
        return mTrackers;
    }

    /**
     * @param trackers the trackers to set
     */
    public void setTrackers(List<TrackerDetail> trackers) {
        mTrackers = trackers;
    }

    private ReportsResponseType mResponseType;
    private List<TrackerDetail> mTrackers;
}
