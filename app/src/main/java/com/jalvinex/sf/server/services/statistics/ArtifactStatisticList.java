package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * Daily statistics of the artifacts of projects.
 *
 * @param <T> the row class
 */
public class ArtifactStatisticList<T extends ArtifactStatisticRow> extends CustomDataList<T> {

    private static final long serialVersionUID = -4351555609495244297L;
}
