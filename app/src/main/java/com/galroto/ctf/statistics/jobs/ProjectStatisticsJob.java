/*
 * Asks the statistics service to create project statistics in a single call, passing an empty
 * UserSessionKey array, while a system-user transaction is open.
 */
package com.galroto.ctf.statistics.jobs;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that triggers the creation of project statistics.
 */
public class ProjectStatisticsJob implements Job, Serializable
{

	private static final long serialVersionUID = -7524045717012862571L;
	private static Logger smLogger = Logger.getLogger( ProjectStatisticsJob.class );
	
    /* (non-Javadoc)
    * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
    */
    public void execute( JobExecutionContext jobExecutionContext )
    throws JobExecutionException
    {
    	// This is created before the try; if it throws, neither the clear nor the end debug
    	// message runs.
    	TransactionUtil.createSystemUserTransaction();
        try {
        	if ( smLogger.isDebugEnabled() ) {
        		smLogger.debug( "ProjectStatisticsJob.execute start" );
        	}
            StatisticsService statisticsService = ServiceUtil.getStatisticsService();
            statisticsService.createProjectStatistics( new UserSessionKey[0] );
        } finally {
            // The clear sits in finally so the transaction context is removed even when
            // createProjectStatistics throws, and the end message is logged after it on both
            // paths.
            TransactionUtil.clearTransactionContext();
            if ( smLogger.isDebugEnabled() ) {
        		smLogger.debug( "ProjectStatisticsJob.execute end" );
        	}
        }
        
        
    }

    
}
