package com.jalvinex.sf.server.services.search;

import com.jalvinex.sf.server.services.core.DataList;

/**
 * Saved searches and filters ({@link SearchOrFilterRow} elements).
 */
public class SearchOrFilterList<T> extends DataList<T> {

    private static final long serialVersionUID = 1519305233592049735L;
}
