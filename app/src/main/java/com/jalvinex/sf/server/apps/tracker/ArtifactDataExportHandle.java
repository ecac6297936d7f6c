package com.jalvinex.sf.server.apps.tracker;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

/**
 * The class used to control the export of all artifacts in the Tracker.
 */
public class ArtifactDataExportHandle extends AbstractQueryBasedExportHandle
{
    public ArtifactDataExportHandle()
    {
    }

    /**
     * Each call creates a fresh ArtifactExportQuery, so no query state is shared between exports.
     */
    protected SearchExportQuery getQuery()
    {
        return new ArtifactExportQuery();
    }
}
