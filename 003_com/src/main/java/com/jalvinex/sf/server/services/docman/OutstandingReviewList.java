package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of open reviews that a user was asked for and has not responded to, one {@link
 * OutstandingReviewRow} per review.
 */
public class OutstandingReviewList extends CustomDataList<OutstandingReviewRow> {

    private static final long serialVersionUID = 4399088343496404231L;
}
