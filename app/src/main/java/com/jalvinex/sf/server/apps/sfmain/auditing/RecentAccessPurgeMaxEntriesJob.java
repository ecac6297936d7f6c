/*
 * Scheduled job that prunes recent-access data by entry count only, inside a system user
 * transaction. It must hold both its own static lock and the lock of
 * RecentAccessPurgeMaxAgeAndMaxEntriesJob, taking each with tryLock, so the two jobs never prune
 * at the same time. A run that cannot get both logs and returns without work.
 */
package com.jalvinex.sf.server.apps.sfmain.auditing;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class RecentAccessPurgeMaxEntriesJob implements Job, Serializable{
    private static final long serialVersionUID = -7133498027154373248L;

    private static Logger smLogger = Logger.getLogger(RecentAccessPurgeMaxEntriesJob.class);

    /**
     * The lock used to ensure that only one instance of this quartz job is ever
     * running at any one time.
     */
    static Lock smMaxAgeLock = new ReentrantLock();

	/**
	 * Execute the recent access purger
	 */
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("RecentAccessPurgeMaxEntriesJob.execute start");
        }
        // The outer finally clears this transaction on every path, including the early return.
        TransactionUtil.createSystemUserTransaction();
		try {
			AuditingService auditingService = ServiceUtil
					.getAuditingService();
			// Because of the short-circuit ||, the other job's lock is tried only when this job's
			// lock was acquired.
			boolean maxAgeLocked = smMaxAgeLock.tryLock();
			if ( !maxAgeLocked
					|| !RecentAccessPurgeMaxAgeAndMaxEntriesJob.smMaxAgeAndMaxEntrieslock.tryLock()) {
				// release the own lock if only the other job's lock could not be taken
				if (maxAgeLocked) {
					// Releases this job's lock when only the other job's lock failed, so the lock
					// is not left held.
					smMaxAgeLock.unlock();
				}
				smLogger.info("RecentAccessPurgeMaxEntriesJob returns"
								+ " without executing. Other recent access job instance"
								+ " is working with recent access data");
				return;
			} else {
				try{
					auditingService.pruneRecentAccessByMaxEntries(new UserSessionKey[0]);
					smLogger.info("Recent access table purged!");
				}
				finally{
					// Both locks are released even if pruning throws.
					smMaxAgeLock.unlock();
					RecentAccessPurgeMaxAgeAndMaxEntriesJob.smMaxAgeAndMaxEntrieslock.unlock();
				}

			}
		} finally {
		    TransactionUtil.clearTransactionContext();
		}
	}
}
