/*
 * Scheduled job that prunes recent-access data both by age and by entry count, running inside a
 * system user transaction. It shares mutual exclusion with RecentAccessPurgeMaxEntriesJob: a run
 * goes ahead only while it holds both its own static lock and that job's lock. Both locks are
 * taken with tryLock, so a run that finds either one busy logs and returns at once instead of
 * waiting.
 */
package com.jalvinex.sf.server.apps.sfmain.auditing;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RecentAccessPurgeMaxAgeAndMaxEntriesJob implements Job, Serializable{
    private static final long serialVersionUID = -636896255706706464L;

    private static Logger smLogger = Logger.getLogger(RecentAccessPurgeMaxAgeAndMaxEntriesJob.class);

    /**
     * 3 × 7 × 24 × 60 × 60 × 1000 = 1,814,400,000 milliseconds, the age limit subtracted from the
     * current time.
     */
    public static final long THREE_WEEKS = 3l * 7l * 24l * 60l * 60l * 1000l;

    /**
     * The lock used to ensure that only one instance of this quartz job is ever
     * running at any one time.
     */
    static Lock smMaxAgeAndMaxEntrieslock = new ReentrantLock();

    /**
     * Execute the recent access purger
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("RecentAccessPurgeMaxAgeAndMaxEntriesJob.execute start");
        }
        // The transaction is opened before the try, so the outer finally clears it on every exit,
        // including the early return.
        TransactionUtil.createSystemUserTransaction();
        try {
            AuditingService auditingService = ServiceUtil.getAuditingService();

			// tryLock never blocks. Because of the short-circuit ||, the other job's lock is
			// attempted only after this job's lock was taken.
			boolean maxAgeAndMaxEntriesLocked = smMaxAgeAndMaxEntrieslock.tryLock();
			if ( !maxAgeAndMaxEntriesLocked
					|| !RecentAccessPurgeMaxEntriesJob.smMaxAgeLock.tryLock()) {
				// release the own lock if only the other job's lock could not be taken
				if (maxAgeAndMaxEntriesLocked) {
					smMaxAgeAndMaxEntrieslock.unlock();
				}
				smLogger.info("RecentAccessPurgeMaxAgeAndMaxEntriesJob returns" +
						" without executing.  Other recent access job instance"+
				        " is working with recent access data");
				return;
			} else {
				try{
					// The cutoff is the current time minus three weeks; an empty UserSessionKey
					// array is passed.
					auditingService.pruneRecentAccessByMaxAgeAndMaxEntries(new Date(System
									.currentTimeMillis()
									- THREE_WEEKS), new UserSessionKey[0]);
					smLogger.info("Recent access table purged!");
				}
				finally{
					// Both locks are released even if pruning throws, on the same thread that took
					// them, as ReentrantLock requires.
					smMaxAgeAndMaxEntrieslock.unlock();
					RecentAccessPurgeMaxEntriesJob.smMaxAgeLock.unlock();
				}

			}
		} finally {
			TransactionUtil.clearTransactionContext();
		}
	}
}
