package com.jalvinex.sf.server.apps.scm;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

/**
 * Exports the Commit data.  CommitExportQuery contains all the relevant information.
 * See the superclass for processing details.
 */
public class CommitDataExportHandle extends AbstractQueryBasedExportHandle {

    /**
     * Returns a new export query on each call; the superclass runs it.
     */
    protected SearchExportQuery getQuery() {
        return new CommitExportQuery();
    }
}
