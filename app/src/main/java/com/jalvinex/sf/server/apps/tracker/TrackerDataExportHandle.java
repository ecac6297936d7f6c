package com.jalvinex.sf.server.apps.tracker;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

/**
 * Implementation of an export handle for Tracker data.
 */
public class TrackerDataExportHandle extends AbstractQueryBasedExportHandle {

    /**
     * {@inheritDoc}
     * 
     * @see AbstractQueryBasedExportHandle#getQuery()
     */
    protected SearchExportQuery getQuery() {
        // A new TrackerExportQuery is returned on every call rather than a shared instance.
        return new TrackerExportQuery();
    }
}
