/*
 * Makes one call to calculate project activity on the statistics service, passing an empty
 * UserSessionKey array, inside a system-user transaction that the finally block clears even when
 * the calculation throws.
 */
package com.galroto.ctf.statistics.jobs;

import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that triggers the calculation of project activity.
 */
public class ProjectActivityStatisticsJob implements Job, Serializable
{

	private static final long serialVersionUID = 207208770970595755L;

	
    /* (non-Javadoc)
    * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
    */
    public void execute( JobExecutionContext jobExecutionContext )
    throws JobExecutionException
    {
    	// This is set up before the try, so a failure here skips the finally block and leaves no
    	// context to clear.
    	TransactionUtil.createSystemUserTransaction();
        try {
            StatisticsService statisticsService = ServiceUtil.getStatisticsService();
            statisticsService.calculateProjectActivity( new UserSessionKey[0] );
        } finally {
            TransactionUtil.clearTransactionContext();
        }
        
        
    }

    
}
