package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of forum summaries, one {@link ForumSummaryRow} per forum.
 *
 * @param <T> the row class
 */
public class ForumSummaryList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 282498261128178250L;
}
