package com.jalvinex.sf.server.services.reporting;

import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;

/**
 * The columns of an {@link ArtifactReportList} that filters can be set on. A tracker report lists
 * the columns of the artifact detail list, so its filterable columns (also the flexible fields,
 * looked up by their constant names, like FV3) are those of an {@link ArtifactDetailListFilter}.
 */
public class ArtifactReportListFilter extends ArtifactDetailListFilter {

    private static final long serialVersionUID = -6016389960917384016L;
}
