/*
 * Quartz job that sends every pending digest by calling the messaging service's
 * sendAllDigestMessages within a system-user transaction context.
 */
package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.messaging.service.MessagingService;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.io.Serializable;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Cronjob to process all pending messages in the message digest.
 *
 */
public class ProcessDigestCronjob implements Job, Serializable {

    private static final long serialVersionUID = -2546597929508834447L;
    private static Logger smLogger = Logger.getLogger(ProcessDigestCronjob.class);

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("ProcessDigestCronjob.execute start");
        }
        // Create a transaction context for the system user
        boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
        try {
            // Process all pending messages in the message digest
            MessagingService messagingService = ServiceUtil.getMessagingService();
            // Exceptions propagate to Quartz; the finally block still clears the context, but the
            // end debug line is then skipped.
            messagingService.sendAllDigestMessages();
        }
        finally {
            if (isNewTransactionContext) {
                TransactionUtil.clearTransactionContext();
            }
        }
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("ProcessDigestCronjob.execute end");
        }
    }
}
