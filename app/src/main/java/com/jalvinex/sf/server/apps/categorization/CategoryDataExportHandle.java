/*
 * Gives the generic query-based export base class a new category export query each time it asks,
 * so category export reuses that shared flow.
 */
package com.jalvinex.sf.server.apps.categorization;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;

public class CategoryDataExportHandle extends AbstractQueryBasedExportHandle {

    /**
     * {@inheritDoc}
     */
    protected SearchExportQuery getQuery() {
        return new CategoryExportQuery();
    }

}
