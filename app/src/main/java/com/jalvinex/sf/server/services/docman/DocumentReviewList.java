package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of reviews of versions of a document, one {@link DocumentReviewRow} per row.
 *
 * @param <T> the row class
 */
public class DocumentReviewList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = -3236349983061883779L;
}
