/*
 * Quartz job that asks the monitoring service to remove orphaned monitoring subscriptions inside a
 * system-user transaction.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.io.Serializable;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CleanOrphanedMntringSubscriptionsJob implements Job, Serializable {
    private static final long serialVersionUID = -1138795423529922547L;
    
    private static Logger smLogger = Logger.getLogger( CleanOrphanedMntringSubscriptionsJob.class );

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        if ( smLogger.isDebugEnabled() ) {
            smLogger.debug( "CleanOrphanedMntringSubscriptionsJob.execute start" );
        }

        MonitoringService monitoringService = ServiceUtil.getMonitoringService();

        // need to use a transaction to run this job.
        TransactionUtil.createSystemUserTransaction();
        // The finally clears the transaction context even when cleanup throws. In that case the
        // success log below is skipped and the exception propagates.
        try {
            monitoringService.cleanOrphanedMntringSubscriptions();
        } finally {
            TransactionUtil.clearTransactionContext();
        }
        
        smLogger.info( "mntr_subscriptions cleaned" );

    }

    /**
     * Empty static hook; it takes the context but does nothing with it.
     */
    public static void jobPostExecute(JobExecutionContext context) {
    }

}
