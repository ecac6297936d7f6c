/*
 * Supplies ReleaseExportQuery as the query that the inherited query-based export logic runs for
 * FRS releases.
 */
package com.jalvinex.sf.server.apps.frs;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

public class ReleaseDataExportHandle extends AbstractQueryBasedExportHandle {
    protected SearchExportQuery getQuery() {
        return new ReleaseExportQuery();
    }
}
