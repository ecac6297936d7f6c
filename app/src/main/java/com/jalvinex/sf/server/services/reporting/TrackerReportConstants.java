package com.jalvinex.sf.server.services.reporting;

import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.StringFilterable;

/**
 * Constants of tracker reports: the filterable columns a report filters on besides those of
 * {@link ArtifactReportListFilter}.
 */
public final class TrackerReportConstants {

    /** The date the artifact was closed. */
    public static final DateFilterable FILTER_CLOSED_DATE = ArtifactReportListFilter.CLOSE_DATE;

    /** The key of the release the artifact was reported in. */
    public static final StringFilterable FILTER_REPORTED_IN_RELEASE = ArtifactReportListFilter.REPORTED_IN_RELEASE_ID;

    /** The key of the release the artifact was fixed (resolved) in. */
    public static final StringFilterable FILTER_FIXED_IN_RELEASE = ArtifactReportListFilter.RESOLVED_IN_RELEASE_ID;

    private TrackerReportConstants() {
    }
}
