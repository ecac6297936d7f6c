package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * Daily statistics of the documents of projects.
 *
 * @param <T> the row class
 */
public class DocumentStatisticList<T extends DocumentStatisticRow> extends CustomDataList<T> {

    private static final long serialVersionUID = -843297357556843362L;
}
