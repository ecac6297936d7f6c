/*
 * Plugs user data into the query-based export framework by supplying UserExportQuery as the query
 * and export options that give the status column a SquishedValueHandler.
 */
package com.jalvinex.sf.server.apps.sfmain.user;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;
import com.jalvinex.sf.server.services.applicationexport.DataListExportOptions;
import com.jalvinex.sf.server.services.applicationexport.SquishedValueHandler;

public class UserDataExportHandle extends AbstractQueryBasedExportHandle {

    protected SearchExportQuery getQuery() {
        return new UserExportQuery();
    }

    protected DataListExportOptions getDataListExportOptions() {
        // The handler is keyed by the status field reference with each '.' replaced by '_', which
        // must match the name the export gives that column.
        String statusReference = new UserFields().status().replace('.', '_');
        DataListExportOptions dataListExportOptions = new DataListExportOptions();
        dataListExportOptions.setColumnHandlerForColumn(statusReference, new SquishedValueHandler());
        return dataListExportOptions;
    }

}
