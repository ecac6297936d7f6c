package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.DataList;

// H12-WIP
public class TopicList extends DataList<TopicRow> {
}
