package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of responses to a review, one {@link ReviewResponseRow} per row.
 *
 * @param <T> the row class
 */
public class ReviewResponseList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -2464503900676827281L;
}
