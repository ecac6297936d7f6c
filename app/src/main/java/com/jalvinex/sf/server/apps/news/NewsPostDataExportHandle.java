package com.jalvinex.sf.server.apps.news;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

/**
 * NewsPostDataExportHandle lets News App do data export.
 */
public class NewsPostDataExportHandle extends AbstractQueryBasedExportHandle {

	/**
	 * Instantiates a new news post data export query.
	 *
	 * @return the query
	 */
	protected SearchExportQuery getQuery() {
		// A new query is built on every call, so no query state carries over between exports.
		return new NewsPostExportQuery();
	}

}
