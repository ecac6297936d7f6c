package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of topics, one {@link TopicRow} per topic.
 *
 * @param <T> the row class
 */
public class TopicList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 2070755439413939889L;
}
