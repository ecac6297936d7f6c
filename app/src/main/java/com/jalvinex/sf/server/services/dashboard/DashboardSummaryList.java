package com.jalvinex.sf.server.services.dashboard;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * The summaries of the projects of the user's dashboard, most active project first.
 *
 * @param <T> the row class
 */
public class DashboardSummaryList<T extends DashboardSummaryRow> extends CustomDataList<T> {

    private static final long serialVersionUID = 3269694907147874498L;
}
