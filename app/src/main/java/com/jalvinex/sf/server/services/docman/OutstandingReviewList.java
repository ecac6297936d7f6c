package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.core.CustomDataRow;

/**
 * A list of open reviews that a user was asked for and has not responded to, one {@link
 * OutstandingReviewRow} per review.
 *
 * @param <T> the row class the caller reads the rows as; the rows are always
 *            {@link OutstandingReviewRow}s
 */
public class OutstandingReviewList<T extends CustomDataRow> extends CustomDataList<OutstandingReviewRow> {

    private static final long serialVersionUID = 4399088343496404231L;

    /**
     * @param index the position of a row, from 0
     * @return the row
     */
    @Override
    public OutstandingReviewRow get(int index) {
        return super.get(index);
    }
}
