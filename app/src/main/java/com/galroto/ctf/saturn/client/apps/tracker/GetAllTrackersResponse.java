/*
 * Holds the result of GetAllTrackers: the list of project-and-trackers pairs and a response type
 * telling the caller whether that list is meaningful.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.base.util.Pair;
import com.galroto.ctf.saturn.client.apps.project.ProjectDetail;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.List;

public class GetAllTrackersResponse {

    /**
     * Stays null unless the tracker query completes. Permission-denied and error outcomes set only
     * the response type.
     */
    private List<Pair<ProjectDetail, List<TrackerDetail>>> mAllTrackerList;
    private ReportsResponseType mResponseType;
    public List<Pair<ProjectDetail, List<TrackerDetail>>> getAllTrackerList() {
        return mAllTrackerList;
    }

    public void setAllTrackerList(List<Pair<ProjectDetail, List<TrackerDetail>>> allTrackerList) {
        mAllTrackerList = allTrackerList;
    }

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }
}
