package com.jalvinex.sf.server.services.reporting;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * The artifacts of a tracker report, as {@link ArtifactReportRow}s.
 */
public class ArtifactReportList extends CustomDataList<ArtifactReportRow> {

    private static final long serialVersionUID = -4470871618452217915L;
}
