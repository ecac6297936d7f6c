/*
 * Records the filter key and tracker key that belong together. It returns the filter id only when
 * the same tracker, compared by guid, is asked for again, and an empty string for any other
 * tracker.
 */
package com.jalvinex.sf.client.common.listing;

import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.TrackerKey;

import java.io.Serializable;

public class AppliedFilterManager implements Serializable {

    private SearchOrFilterKey mFilterKey = null;
    private TrackerKey mTrackerKey = null;
    public static final String APPLIED_FILTER_MANAGER_ID = "appliedFilterManager";

    public AppliedFilterManager(SearchOrFilterKey filterId, TrackerKey trackerKey) {
        mFilterKey = filterId;
        mTrackerKey = trackerKey;
    }

    public AppliedFilterManager() {

    }

    public TrackerKey getTrackerId() {
        return mTrackerKey;
    }

    public void setTrackerId(TrackerKey trackerId) {
        this.mTrackerKey = trackerId;
    }

    public SearchOrFilterKey getFilterId() {
        return mFilterKey;
    }

    public void setFilterId(SearchOrFilterKey filterId) {
        this.mFilterKey = filterId;
    }

    /**
     * A null key counts as unchanged. Otherwise the stored tracker key must already be set,
     * because its guid is compared with the given one.
     */
    public boolean trackerChanged(TrackerKey trackerKey) {
        if (trackerKey != null) {
            return !mTrackerKey.getGuid().equals(trackerKey.getGuid());
        } else {
            return false;
        }
    }

    /**
     * Equal guids, or a null key, return the stored filter key's string, so a filter key must be
     * set in those cases. Different guids return an empty string.
     */
    public String getFilterIdForTracker(TrackerKey trackerKey) {
        String appliedFilterId = null;

        if (trackerChanged(trackerKey)) {
            appliedFilterId = "";
        } else {
            appliedFilterId = this.getFilterId().toString();
        }
        return appliedFilterId;
    }
}
