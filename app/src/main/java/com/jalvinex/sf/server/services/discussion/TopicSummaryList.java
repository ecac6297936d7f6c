package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of topic summaries, one {@link TopicSummaryRow} per topic.
 *
 * @param <T> the row class
 */
public class TopicSummaryList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 58864725015493219L;
}
