/*
 * Supplies PackageExportQuery as the query that the inherited query-based export logic runs for
 * FRS packages.
 */
package com.jalvinex.sf.server.apps.frs;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

public class PackageDataExportHandle extends AbstractQueryBasedExportHandle {
    protected SearchExportQuery getQuery() {
        return new PackageExportQuery();
    }
}
