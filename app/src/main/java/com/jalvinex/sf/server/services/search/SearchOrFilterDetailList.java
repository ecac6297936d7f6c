package com.jalvinex.sf.server.services.search;

import com.jalvinex.sf.server.services.core.DataList;

/**
 * Saved searches and filters with the criteria they search for ({@link SearchOrFilterDetailRow}
 * elements).
 */
public class SearchOrFilterDetailList<T> extends DataList<T> {

    private static final long serialVersionUID = -2367150916331931484L;
}
