/*
 * Returns a new PostExportQuery each time getQuery is called, so post export runs through the
 * query-based export handle.
 */
package com.jalvinex.sf.server.apps.discussion;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

public class PostDataExportHandle extends AbstractQueryBasedExportHandle {

    protected SearchExportQuery getQuery() {
        return new PostExportQuery();
    }
}
