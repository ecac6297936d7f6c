package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of tracker summaries, one {@link TrackerSummaryRow} per tracker.
 *
 * @param <T> the row class
 */
public class TrackerSummaryList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -1950622312318093542L;
}
