/*
 * Finds the projects that are not deleted and have a non-deleted folder whose path matches the FRS
 * application's folder path. It then sends one FrsStatisticRequest per project path to the
 * statistics service. All of this runs inside a system-user transaction, and the finally block
 * clears that transaction whether the loop completes or throws.
 */
package com.galroto.ctf.statistics.jobs;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.statistics.FrsStatisticRequest;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.types.FrsApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that requests file release statistics for every project with an active FRS folder.
 */
public class FrsStatisticsJob implements Job, Serializable
{

	private static final long serialVersionUID = 1L;
	private static Logger smLogger = Logger.getLogger( FrsStatisticsJob.class );
	
    /* (non-Javadoc)
    * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
    */
    public void execute( JobExecutionContext jobExecutionContext )
    throws JobExecutionException
    {
        // This is created before the try, so if it throws, the finally block is skipped and there
        // is no context to clear.
        TransactionUtil.createSystemUserTransaction();
        try {
        	if ( smLogger.isDebugEnabled() ) {
        		smLogger.debug( "FrsStatisticsJob.execute start" );
        	}
            StatisticsService statisticsService = ServiceUtil.getStatisticsService();
            // The date is taken once, before the query, so every project's request in this run
            // carries the same timestamp.
            Date date = new Date();
            DataList activeFrsProjects = getActiveFrsProjects();
            Iterator iter = activeFrsProjects.iterator();
            while ( iter.hasNext() )
            {
            	GenericDataRow dataRow = ( GenericDataRow )iter.next();
            	// Index 0 is the project path because getActiveFrsProjects selects only that one
            	// column; adding another select ahead of it would shift this index.
            	String projectPath = ( String )dataRow.get( 0 );
                // An exception from any one request leaves the loop, so later projects get no
                // request in this run, though the finally block still clears the transaction.
                statisticsService.processRequestNoAdjustment( new FrsStatisticRequest( projectPath, date, null, 3 ),
                                                      new UserSessionKey[0] );
            }
        } finally {
            TransactionUtil.clearTransactionContext();
            if ( smLogger.isDebugEnabled() ) {
        		smLogger.debug( "FrsStatisticsJob.execute end" );
        	}
        }
    }

    /**
     * Adds projectDeleted, folderDeleted and folderPath as members only so the where clauses can
     * refer to them; projectPath is the single selected column, and an empty result simply means
     * execute makes no requests.
     */
    private DataList getActiveFrsProjects()
    {
        Query query = new Query();
        FolderFields login = new FolderFields();
        FieldElement projectPath = query.addMember(
        		login.project().path(), "projectPath" );
        FieldElement projectDeleted = query.addMember(
        		login.project().deleted(), "projectDeleted" );
        FieldElement folderPath = query.addMember(
        		login.path(), "folderPath" );
        FieldElement folderDeleted = query.addMember(
        		login.deleted(), "folderDeleted" );
        query.addWhere( new EqualityClause( projectDeleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE ) );
        query.addWhere( new EqualityClause( folderDeleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE ) );
        query.addWhere( new EqualityClause( folderPath, EqualityClause.EQUALS,
        		FrsApplication.getApplicationFolderPathAsString() ) );
        query.addSelect( projectPath );
        return query.execute();
    }
    
}
