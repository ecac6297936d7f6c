/*
 * A Quartz job that, running as the system user, asks the SCM service to purge stale replica
 * commands, using an age limit of one day in seconds. The transaction context is cleared in
 * finally even if the purge throws.
 */
package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.io.Serializable;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Running as system user, purges the stale replica commands if any
 */
public class ReplicaCommandCleanupJob implements Job, Serializable {

    private static final long serialVersionUID = -9170536562420584409L;
    
    /**
     * Logger
     */
    private static Logger smLogger = Logger.getLogger(ReplicaCommandCleanupJob.class);

    /**
     * Number of seconds in one day
     */
    private static final int ONE_DAY = 24*60*60;
    
    /**
     * {@inheritDoc}
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        TransactionUtil.createSystemUserTransaction();
        try {
            ScmService service = ServiceUtil.getScmService();
            // ONE_DAY is 24*60*60 = 86400 seconds; the info line is logged only if the purge
            // returns without throwing.
            service.purgeStaleReplicaCommands(ONE_DAY);
            smLogger.info("Stale replica commands are purged!");
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }
}
