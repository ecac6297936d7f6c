package com.jalvinex.sf.server.apps.sfmain.access;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The LicenseExpiredJob class checkpoints the license days remaining, forces the license expiration to be
 * recalculated and sends the expiration notification e-mail.
 */
public class LicenseExpiredJob implements Job, Serializable {

    /**
     * Fixed serialization id, because the job class is Serializable.
     */
    private static final long serialVersionUID = -2519065165418760877L;
    private static Logger smLogger = Logger.getLogger(LicenseExpiredJob.class);

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("LicenseExpiredJob.execute start");
        }
        TransactionUtil.createSystemUserTransaction();
        try {
            AccessControlService acService = ServiceUtil.getAccessControlService();
            // Checkpoint the number of days remaining
            int daysRemaining = acService.getLicenseDaysRemaining(true);

            // Force the expiration to be recalculated; this runs inside the system user transaction
            // created above.
            acService.forceCalculateExpiration(new UserSessionKey[0]);

            // The e-mail reports the days remaining that were checkpointed before the forced
            // recalculation, not a value read afterwards.
            acService.sendExpirationNotificationEmail(daysRemaining);
        } catch (Exception e) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("LicenseExpiredJob.execute error" + e.getMessage());
            }
        } finally {
            // Runs on both success and failure, so the system user transaction never outlives the
            // job run.
            TransactionUtil.clearTransactionContext();
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("LicenseExpiredJob.execute end");
            }
        }
    }
}
