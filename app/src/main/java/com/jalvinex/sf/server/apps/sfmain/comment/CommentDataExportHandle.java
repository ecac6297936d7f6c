package com.jalvinex.sf.server.apps.sfmain.comment;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

/**
 * Export service handle that is responsible for exporting comments
 *
 */
public class CommentDataExportHandle extends AbstractQueryBasedExportHandle {

    /**
     * Default constructor
     */
    public CommentDataExportHandle() {
        // Adds nothing to the parent's setup; all comment-specific behaviour comes from the query
        // returned below.
        super();
    }

    /*
     * @see AbstractQueryBasedExportHandle#getQuery()
     */
    protected SearchExportQuery getQuery() {
        // A new query is built on every call, so no query state is shared between calls.
        return new CommentExportQuery();
    }

}
