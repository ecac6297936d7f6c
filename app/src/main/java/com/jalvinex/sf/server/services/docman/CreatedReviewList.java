package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of open reviews that a user created, one {@link CreatedReviewRow} per row.
 */
public class CreatedReviewList extends CustomDataList<CreatedReviewRow> {

    private static final long serialVersionUID = -1083672408333738859L;
}
