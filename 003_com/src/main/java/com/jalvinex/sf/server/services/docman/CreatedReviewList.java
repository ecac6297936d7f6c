package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.DataList;

// H12-WIP
public class CreatedReviewList extends DataList<CreatedReviewRow> {
}
