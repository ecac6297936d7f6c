package com.jalvinex.sf.server.services.statistics;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * Daily statistics of the file release of projects.
 *
 * @param <T> the row class
 */
public class FrsStatisticList<T extends FrsStatisticRow> extends CustomDataList<T> {

    private static final long serialVersionUID = 1508657755292180499L;
}
