package com.jalvinex.sf.server.services.etl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.AxisFault;

public class EtlListener {

    private static final Logger smLogger = Logger.getLogger(EtlListener.class);

    public static final String ETL_JOB_FAILURE_NOTIFICATION = "etl_job_failure_notification";

    /**
     * This method validates the shared secret key coming in over the soap connection
     * @param inputSharedSecretKey
     * @throws AxisFault
     */
    private static void validateSoapSharedSecretKey(String inputSharedSecretKey) throws AxisFault {

        // An empty or missing configured secret rejects every call, whatever the caller sends.
        // Otherwise the match must be exact and case-sensitive.
        String sharedSecretKey = SfConfiguration.getConfiguration().getSoapSharedSecret();
        if (StringUtil.isEmpty(sharedSecretKey)
                || !sharedSecretKey.equals(inputSharedSecretKey)) {
            smLogger.warn("Invalid user credentials");
            throw new AxisFault("Invalid user credentials");
        }

    }

    /**
     * This method executes when the installer get any exception and calls notification to send system wide email to
     * the site admins.
     * @param sharedSecretKey
     * @param jobName
     * @param exceptionMessage
     * @param eventTime
     * @throws AxisFault
     */
    public void sendTemplatedSystemEmailToAdmin(String sharedSecretKey,String jobName,String exceptionMessage, Date eventTime)throws AxisFault {
        // The secret is checked before any context is built or any transaction is opened.
        validateSoapSharedSecretKey(sharedSecretKey);
        Map context = new HashMap();
        context.put("failedJobName", jobName);
        context.put("exceptionMessage", exceptionMessage);
        // modify the Date into desired format
        DateFormat formatter = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z");
        formatter.setTimeZone(DateUtil.getDisplayTimezone());
        String modifiedTime = formatter.format(eventTime);
        context.put("time", modifiedTime);
        UserDO[] userDO = null;
        try {
            // An anonymous transaction is opened for the admin lookup and the send. The finally
            // block clears it on every path.
            TransactionUtil.createAnonymousUserTransaction();
            userDO = ServiceUtil.getUserService().getSiteAdmins();
            ServiceUtil.getMessagingService().sendTemplatedSystemEmail(userDO, ETL_JOB_FAILURE_NOTIFICATION, context);
        } catch (TemplateDisabledException e) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug(e.getMessage());
            }
            // A disabled template is reported to the SOAP caller as a fault. The cause is logged
            // only at debug level.
            throw new AxisFault("Unable to etl notification failure to admin",e);
        }finally{
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * This method basically deletes the artifact history from the database upto the passed date.
     *
     * @param sharedSecretKey
     * @param deleteUpto
     * @throws AxisFault
     */
    public void deleteArtifactHistory(String sharedSecretKey, Date deleteUpto) throws AxisFault {
        // The secret is checked before the transaction opens, so a rejected caller never reaches
        // the ETL service.
        validateSoapSharedSecretKey(sharedSecretKey);
        try {
            TransactionUtil.createAnonymousUserTransaction();
            ServiceUtil.getEtlService().deleteArtifactHistory(deleteUpto);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

}
