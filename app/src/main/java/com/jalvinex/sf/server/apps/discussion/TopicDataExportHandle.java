/*
 * Returns a new TopicExportQuery each time getQuery is called, so topic export runs through the
 * query-based export handle.
 */
package com.jalvinex.sf.server.apps.discussion;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

public class TopicDataExportHandle extends AbstractQueryBasedExportHandle {

    protected SearchExportQuery getQuery() {
        return new TopicExportQuery();
    }
}
