/*
 * Supplies the project data export with its query and column options. Each getQuery() call returns
 * a new ProjectExportQuery, and the options route the status column through a
 * SquishedValueHandler.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.jalvinex.sf.server.common.querygenerator.SearchExportQuery;
import com.jalvinex.sf.server.fields.sfmain.ProjectFields;
import com.jalvinex.sf.server.services.applicationexport.AbstractQueryBasedExportHandle;
import com.jalvinex.sf.server.services.applicationexport.DataListExportOptions;
import com.jalvinex.sf.server.services.applicationexport.SquishedValueHandler;

/**
 * Data Export Handler for Projects.  Uses a ProjectExportQuery to retrieve
 * project data. 
 */
public class ProjectDataExportHandle extends AbstractQueryBasedExportHandle
{
    protected SearchExportQuery getQuery()
    {
        return new ProjectExportQuery();
    }
    
    protected DataListExportOptions getDataListExportOptions()
    {
        // Column handlers are keyed by the field reference with every dot turned into an
        // underscore, so a reference "a.b" is registered under "a_b".
        final String statusReference = new ProjectFields().status().replace('.','_');
        
        DataListExportOptions dataListExportOptions = new DataListExportOptions();
        
        dataListExportOptions.setColumnHandlerForColumn(statusReference, new SquishedValueHandler());
        
        return dataListExportOptions;
    }
}
