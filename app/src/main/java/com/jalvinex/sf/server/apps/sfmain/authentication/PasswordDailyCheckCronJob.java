/*
 * Runs as a Quartz job that enforces password age rules for users, under an admin session opened
 * without credentials. execute reads the configuration and lets calculateDates store the warn,
 * expire, disable and delete cutoff dates in instance fields. If the configured effective date is
 * still ahead, it only sends advance warnings; otherwise it runs performDailyCheck and then up to
 * two flipUserStatus passes. The username list returned by performDailyCheck is shared with each
 * flipUserStatus pass, which adds to it, so a user handled in one step is skipped by later steps
 * in the same run. Each bulk pass marks its thread through
 * UserDisplayPermissionCache.IS_PCK_CRON_JOB and clears that cache once at the end if it changed
 * anyone.
 */
package com.jalvinex.sf.server.apps.sfmain.authentication;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.UserDisplayPermissionCache;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * Quartz job that performs the daily password validity check
 */
public class PasswordDailyCheckCronJob implements Job,Serializable {

	private static final long serialVersionUID = 5610303396925466895L;
	private static Logger smLogger = Logger.getLogger(PasswordDailyCheckCronJob.class);	
	/**
	 * Set by calculateDates on each run; false means the effective date lies after the current
	 * time, so execute only sends advance warnings.
	 */
	private boolean mIsPckEffective = true;
	/**
	 * Whole days from today's midnight to the effective date, minus one; assigned only when the
	 * controls are not yet effective.
	 */
	private int mPckDueDays = 0;
		
    /**
     * Cutoff dates written by calculateDates and read by performDailyCheck and flipUserStatus, so
     * calculateDates must run first in each execution.
     */
    private Date mWarnDate;
    private Date mExpireDate;
    private Date mDisableDate;
    private Date mDeleteDate;
    

	public void execute(JobExecutionContext jobExecutionContext)
	throws JobExecutionException {
		AuthenticationService authService =ServiceUtil.getAuthenticationService();
		UserSessionKey sessionKey = null;
		try {
			smLogger.info("PasswordDailyCheckCronJob.execute start");
			// The session is opened before any check; the finally block below clears the session
			// context on every exit path, including the early returns.
			sessionKey = authService.createUserSessionWithoutCredentials("admin",GuidKey.newKey().getGuid());
			ConfigurationDO config = SfConfiguration.getConfiguration();
			smLogger.info("Is PCK enabled:"+config.getRequirePasswordSecurity());
			if(!config.getRequirePasswordSecurity())
				return;
			
			calculateDates(config);
			// Before the effective date, only advance warning mails go out, using the due-day
			// count and the dates computed from the effective date; no user is expired, disabled
			// or removed.
			if(!mIsPckEffective) {
				ServiceUtil.getUserService().sendWarningMailsPriorToPckEffectiveDate(mPckDueDays, mWarnDate, mExpireDate, sessionKey);
				return;
			}
			
			// put the admin session for cron job into cache
			ServiceUtil.getCacheService().putCachedObject("UserIdToUsernameCache","pckAdmin","admin" );
			
			// The users warned or expired here are returned so that the status passes below skip
			// them.
			List<String> updatedUsers = performDailyCheck(config, sessionKey);

			// A period of zero or less turns off a pass. Both passes reuse updatedUsers, so users
			// disabled here are added to it and then skipped by the removal pass.
			if(config.getPasswordDisablePeriod() > 0) {
				Thread.sleep(1000);
				flipUserStatus(UserStatus.DISABLED.toString(), updatedUsers, sessionKey);
			}
			
			if(config.getPasswordDeletePeriod() > 0) {
				Thread.sleep(1000);
				flipUserStatus(UserStatus.REMOVED.toString(), updatedUsers, sessionKey);
			}
			
		} catch(Exception ex) {
			// Any failure, including the RuntimeException rethrown by performDailyCheck, reaches
			// Quartz as a JobExecutionException.
			throw new JobExecutionException(ex);
		} finally {
			smLogger.info("PasswordDailyCheckCronJob.execute end");
			authService.clearSessionContext();
			ServiceUtil.getCacheService().removeCachedObject("UserIdToUsernameCache","pckAdmin" );
		}
		
	}
	
	 /*
	    *  calculate dates
	    */
	   private void calculateDates(ConfigurationDO config) {
		   // Dates will be calculated w.r.t now
            Date today = new Date();
            if (smLogger.isInfoEnabled()) {
                smLogger.info("Password Cron, now(in sec): " + (today.getTime() / 1000) + " Date:" + today.toString());
            }

            // Base date for the cutoffs: the current moment while the controls are effective, or
            // the effective date's midnight while it is still ahead.
            Date calendarDate = today;
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat todayFormat = new SimpleDateFormat("MM/dd/yyyy");

            // Today is truncated to midnight (00:00:00) by formatting and parsing it with day precision
            Date todayTimeZero = today;
            // Stays at now if parsing fails, which makes the after-check below false, so the
            // controls are treated as effective.
            Date pckEffectiveDate = today;

            try {
				todayTimeZero = todayFormat.parse(todayFormat.format(today));
                pckEffectiveDate = todayFormat.parse(config.getPasswordControlEffectiveDate());
                if(smLogger.isInfoEnabled())
					smLogger.info("Password Cron, pck effective date: " +config.getPasswordControlEffectiveDate());
			} catch (ParseException e) {
				smLogger.info("Unable to parse pck effective date from configuration, so consider pck to be effective",e);
			}
			
			
			// The comparison uses the untruncated now, so an effective date equal to today's date,
			// which parses to midnight, is already in effect.
			if(pckEffectiveDate.after(today)) {
				mIsPckEffective = false;
				// Example: today 03/10 and an effective date of 03/15 give 5 whole days between
				// the two midnights, minus 1, so 4.
				mPckDueDays = ((int)((pckEffectiveDate.getTime() - todayTimeZero.getTime()) / (1000 * 60 * 60 * 24))) - 1;
				calendarDate = pckEffectiveDate;
			} else {
				mIsPckEffective = true;
			}
			
            // Calculate warnDate w.r.t the effective date
            calendar.setTime(calendarDate);
            // Example with warning period 7 and expiry period 90: warn date = base minus 83 days
            // and expire date = base minus 90; with disable period 30 the disable date = base
            // minus 120; with delete period 60 the delete date = base minus 150.
            calendar.add(Calendar.DATE, (config.getPasswordWarningPeriod() - config.getPasswordExpiryPeriod()));
            mWarnDate = calendar.getTime();

            // Calculate expiryDate - same day relative to warnDate
            calendar.add(Calendar.DATE, -config.getPasswordWarningPeriod());
            mExpireDate = calendar.getTime();

            // Calculate disableDate - same day relative to expiry Date
            calendar.add(Calendar.DATE, -config.getPasswordDisablePeriod());
            mDisableDate = calendar.getTime();

            // Calculate deleteDate date - same day relative to expiry Date
            calendar.add(Calendar.DATE, (config.getPasswordDisablePeriod() - config.getPasswordDeletePeriod()));
            // Adding the disable period back before subtracting the delete period measures the
            // delete cutoff from the expire date, not from the disable date.
            mDeleteDate = calendar.getTime();

            if (smLogger.isInfoEnabled()) {
            	smLogger.info("Password Cron, pck effective time (in sec): " +(pckEffectiveDate.getTime() / 1000) + " Date:"+ pckEffectiveDate.toString());
                smLogger.info("Password Cron, Warn Date w.r.t pck effective date: " + mWarnDate.toString());
                smLogger.info("Password Cron, Expire Date w.r.t pck effective date: " + mExpireDate.toString());
                smLogger.info("Password Cron, Disable Date w.r.t pck effective date: " + mDisableDate.toString());
                smLogger.info("Password Cron, Delete Date w.r.t pck effective date: " + mDeleteDate.toString());
            }

	    }
	
	 
	 
	 /*
	  *  Perform daily Check for soft expiry. Hard Expiry is enforced here if configured
	  */
	 private List<String> performDailyCheck(ConfigurationDO config, UserSessionKey sessionKey   ) {
		 List<String> updatedUsers = new ArrayList<String>();
         UserService userService = ServiceUtil.getUserService();
         MessagingService messagingService = ServiceUtil.getMessagingService();
         // The counters are declared outside the try so the finally block can decide whether the
         // cache needs clearing.
         int diff=0;
         int userSoftExpire = 0;
         int userHardExpire = 0;
         try {
             // Get all the users to be checked against the warn date
             List<User> usersToBeMailed = userService.listUsersForPasswordValidityCheck
                     (mWarnDate /*date */, true /* bWarn*/, false /*bDisable*/, sessionKey);
             //locally set the global flag for current thread so that cache clearance happens only once after the loop
             UserDisplayPermissionCache.IS_PCK_CRON_JOB.set(Boolean.TRUE);
             // Each user found for the warn cutoff is either warned or expired below.
             for (User user : usersToBeMailed) {
                 String username = user.getUsername();
                 // The name is added before the per-user try, so a user whose processing fails is
                 // still skipped by the later status passes.
                 updatedUsers.add(username);
                 try {
                 smLogger.info("Password Cron, Processing user:" + username);
                 String userType = "unrestricted";
                 if (user.isRestrictedUser()) {
                	 userType = "restricted";
                 }

                 Date lastPasswordChangedDate = user.getLastPasswordChange();
                 // A change after the expire cutoff means the password is still valid and only a
                 // warning is due; a null change date is treated as expired.
                 if (lastPasswordChangedDate != null && lastPasswordChangedDate.after(mExpireDate)) {
                     // Example: an expire cutoff at now minus 90 days and a last change at now
                     // minus 84.5 days give 5 days left, because daysBetween truncates.
                     diff = daysBetween(mExpireDate,lastPasswordChangedDate);
                     smLogger.info("Password Cron, Warning User:" + username + "  has " + diff + "days left to live");
                     sendWarningMessage(username, diff, sessionKey);
                 } else {
                     // Expire user based on expire type
                     if (("restricted".equals(userType) && "hard".equals(config.getDisableTypeRestricted())) ||
                    		 ("unrestricted".equals(userType) && "hard".equals(config.getDisableTypeUnrestricted()))) {
                    	 // Hard expiry applies only when the disable type configured for the
                    	 // user's class, restricted or unrestricted, is exactly "hard"; any other
                    	 // value falls to soft expiry.
                    	 userService.expireUser(username, true, sessionKey);
                         userHardExpire++;
                         smLogger.info("Password Cron, User hard expired: " + username);
                         // Pauses one second after every 100 expirations of each kind.
                         if((userHardExpire %100 ) == 0 ) Thread.sleep(1000);
                     } else {
                         userService.expireUser(username, false, sessionKey);
                         userSoftExpire++;
                         smLogger.info("Password Cron, User soft expired: " + username);
                         if((userSoftExpire %100 ) == 0 ) Thread.sleep(1000);
                     }
                     // Send expiration message
                     messagingService.sendExpiryMessage(userService.getUserData(username, false, false, sessionKey), sessionKey);
                 }
                 }catch (Exception e) {
     				// A failure for one user is logged and the loop moves on to the next user.
     				smLogger.warn("Password cron job aborted for the user "+ username + " due to exception: " + e.getMessage(), e);
     			}

             }
             smLogger.info("Password Cron Summary. Users soft expired:" + userSoftExpire + "; Users hard expired:" + userHardExpire);
         } catch (Exception e) {
        	 smLogger.error("Encountered an error in Password Cron Job: ", e);
        	 // Errors outside the per-user handling, such as a failure while listing users, abort
        	 // the whole job through execute.
        	 throw new RuntimeException(e);
         }finally{
        	 //reset the flag and refresh cache if any user was expired
             UserDisplayPermissionCache.IS_PCK_CRON_JOB.set(null);
             if(userSoftExpire > 0 || userHardExpire > 0){
            	 UserDisplayPermissionCache.clear();
             }

         }
         return updatedUsers;
	 }

    /**
	 * Method to return the number of days between the input dates fromDate and endDate
	 * @param fromDate Date
	 * @param endDate Date
	 * @return number of days as int
	 */
	private int daysBetween(Date fromDate, Date endDate) {
        // Integer division truncates, so a span of 5.9 days gives 5, and a negative span gives a
        // negative count.
        return (int) ((endDate.getTime() - fromDate.getTime()) / (1000*60*60*24));
	}

   /**
     * Send a warning message to the user
     *
     * @param username user's name
     * @param warnDays number of days left before the password expires
     */
    public void sendWarningMessage(String username, int warnDays, UserSessionKey sessionKey)
            throws InvalidUsernameException, MessagingException {
        // The template receives the username under userFullName and the days left under warnDays;
        // the same username is also passed as the recipient.
        HashMap context = new HashMap();

        context.put("userFullName", username);
        context.put("warnDays", warnDays);
        ServiceUtil.getMessagingService().sendTemplatedEmailTransportSystemSourceMessage(
        		"password_warning", context, null, null, null, false /* isHTML*/, username, null, sessionKey);
    }
	 
	/*
	 * Method to flip the user status to "DISABLED" when userStatus is "DISABLED", otherwise to "REMOVED"
	 */
	private void flipUserStatus(String userStatus, List<String> updatedUsers, UserSessionKey sessionKey) {
        UserService userService = ServiceUtil.getUserService();
		List<User> userlist;
		int userModified =0;
		
		// The status name selects the cutoff and list flags: disable uses the disable date with
		// the disable flag set, and any other name uses the delete date with both flags clear.
		if((UserStatus.DISABLED).toString().equals(userStatus)) {
			userlist = userService.listUsersForPasswordValidityCheck(mDisableDate,false, true, sessionKey);
			// The parameter is replaced by the enum's value form, which is then passed to the user
			// service and logged.
			userStatus = UserStatus.DISABLED.getValue();
		} else {
			userlist = userService.listUsersForPasswordValidityCheck(mDeleteDate,false, false, sessionKey);
			userStatus = UserStatus.REMOVED.getValue();
		}
		 //locally set the global flag for current thread so that cache clearance happens only once after the loop
	 	try {
        UserDisplayPermissionCache.IS_PCK_CRON_JOB.set(Boolean.TRUE);
        for (User user : userlist) {
            String username = user.getUsername();
            // Skips users already warned, expired or flipped earlier in this run, and records the
            // users handled here so a later pass skips them too.
            if (!updatedUsers.contains(username)) {
                updatedUsers.add(username);
                try {
                    userService.flipUserStatus(username, userStatus,sessionKey );
                    userModified++;
                    smLogger.info("Password Cron, User " + username + " is " + userStatus);
                    // Pauses one second after every 10 status changes.
                    if ((userModified % 10) == 0) Thread.sleep(1000);
                } catch (Exception e) {
                    smLogger.warn("Password Cron job aborted for the user " + username + " : " + e.getMessage(), e);
                }
            }
        }
        smLogger.info("Password Cron Summary. Users " + userStatus + ": " + userModified);
		} finally {
			UserDisplayPermissionCache.IS_PCK_CRON_JOB.set(null);
            //clear cache if any user was disabled/deleted
        	if(userModified > 0) UserDisplayPermissionCache.clear();
		}
	}

}
