package com.jalvinex.sf.common.access;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.access.ReadWriteStatus;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.ejb.impl.PreferenceHelperBean;
import com.jalvinex.sf.common.InvalidLicenseKeyFormatException;
import com.jalvinex.sf.common.NoLicenseKeyException;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.common.util.LicenseUtilConstants;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.sfmain.AuditEntryFields;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectType;

import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * This class is a singleton that stores information about whether an entered
 * license has expired or if no license has been entered whether we are still
 * within 30 days of the first audit entry after the release date or the first
 * login, whichever came first. We store it in this class once we
 * have made the calculation the first time because that time is relatively
 * expensive (an audit entry query)
 */
@Dependent
public class LicenseControl 
{
    /**
     * DATE_FORMAT parses license dates such as "MMddyyyy". It is used only inside the synchronized
     * calculateExpiration.
     */
    private static final Logger smLogger = Logger.getLogger(LicenseControl.class);
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMddyyyy");

    /**
     * The date that this release is frozen (used to determine trial expiry)
     */
    private static Date smReleaseDate;

    static
    {
        // Calendar months are zero-based. Hours, minutes and seconds keep the values from the
        // moment the class loads, because only year, month and day are set.
        Calendar cal = Calendar.getInstance();
        // all we care about is the day
        cal.set(2017, 7, 4);
        smReleaseDate = cal.getTime();
    }

    private static final int TRIAL_MAX_DAYS = 30;
    
    /**
     * Preference key for the date that we first logged in
     */
    private static final String FIRST_LOGIN_PREF = "firstLogin";
    
    /*
     ************************* Expiration Information *************************
     */

    /**
     * True if the license has not expired.
     */
    private boolean mLiceseNotExpired = true;

    /**
     * Debug setting that when true indicates that we have used up all SCM and ALM licenses
     */
    private boolean mHasReachedUserLimitDebugMode = false;
    
    /**
     * Set to true when the user limit needs to be recalculated.
     */
    private boolean mNeedToCalculatedUserLimit = true;   
 
    /**
     * This map will contain the user limit for each feature
     */
    private Map<String, Integer> mUserLimitMap = new HashMap<String, Integer>();
    /**
     * This key is used to get a LicenseType with ALM feature
     */
    private static final String USER_LIMIT_ALM = LicenseType.ALM.toString();   
    
    /**
     * This key is used to get a LicenseType with SCM feature
     */
    private static final String USER_LIMIT_SCM = LicenseType.SCM.toString();
    
    /**
     * This key is used to get a LicenseType with VC feature
     */
    private static final String USER_LIMIT_VC = LicenseType.VC.toString();
    
    /**
     * This key is used to get a LicenseType with DEVOPS feature
     */
    private static final String USER_LIMIT_DEVOPS = LicenseType.DEVOPS.toString();
    
    /**
     * This key is used to get a LicenseType with TRACKER feature
     */
    private static final String USER_LIMIT_TRACKERS = LicenseType.TRACKERS.toString();
    
    /**
     * This key is used to get a LicenseType with COLLABORATION feature
     */
    private static final String USER_LIMIT_COLLABORATION = LicenseType.COLLABORATION.toString();
    
    /**
     * This key is used to get a LicenseType with FORGEIQ feature
     */
    private static final String USER_LIMIT_FORGEIQ = LicenseType.FORGEIQ.toString();

    /**
     * Has an entered license
     */
    private boolean mHasEnteredLicense = false;

    /**
     * The date that the license expires
     */
    private Date mEndDate = null;

    /**
     * Indicator of whether the getDaysRemaining() assessment needs to get re-calculated or not.
     */
    private boolean mNeedToCalculatedDaysRemaining = true;

    /**
     * The number of days until the license (trial or real) expires.
     */
    private int mDaysRemaining = 0;

    /**
     * Singleton implementation for the license calculations
     */
    private static final LicenseControl smInstance = new LicenseControl();

    /**
     * Private constructor
     */
    private LicenseControl()
    {
    	// Defaults are set up front so getReadWriteStatus can unbox ALM and SCM limits before any
    	// license has been read.
    	mUserLimitMap.put(USER_LIMIT_ALM, getDefaultUserLimit(LicenseType.ALM));
    	mUserLimitMap.put(USER_LIMIT_SCM, getDefaultUserLimit(LicenseType.SCM));
    	mUserLimitMap.put(USER_LIMIT_DEVOPS, getDefaultUserLimit(LicenseType.DEVOPS));
    	mUserLimitMap.put(USER_LIMIT_TRACKERS, getDefaultUserLimit(LicenseType.TRACKERS));
    	mUserLimitMap.put(USER_LIMIT_COLLABORATION, getDefaultUserLimit(LicenseType.COLLABORATION));
        mUserLimitMap.put(USER_LIMIT_FORGEIQ, getDefaultUserLimit(LicenseType.FORGEIQ));
    }

    /**
     * Every caller shares this one instance. Its state methods are synchronized on it.
     */
    public static LicenseControl getInstance()
    {
        return smInstance;
    }

    /**
     * Calculate the expiration date and whether we are still licensed
     *
     * @param isLogin true if this is being done in relation to a user login (so that we know we need to record the
     * first login date if none is stored yet, while computing the expiration timer)
     */
    public synchronized void calculateExpiration(boolean isLogin) 
    {
        Date currentDate = new Date();
        if (mEndDate == null)
        {
            Date licenseEndDate = null;
            boolean shouldForceExpire = false;
            try
            {
                @SuppressWarnings("unchecked")
                Map<String, String> values = LicenseUtil.getValueMapFromLicense();
                final String expDateStr = values.get("ExpirationDate");
                if (expDateStr != null)
                    licenseEndDate = DATE_FORMAT.parse(expDateStr);
            }
            catch (NoLicenseKeyException e)
            {
                // No license has been entered
                mHasEnteredLicense = false;
            }
            catch (ParseException e)
            {
                // If we can't parse the date, then force the license to expire
                shouldForceExpire = true;
            }
            catch (InvalidLicenseKeyFormatException e)
            {
                // If we have an invalid license key, then force the license to expire
                shouldForceExpire = true;
            }

            // Forcing the end date to now makes every later recalculation find the license expired
            // until forceCalculateExpiration clears it.
            if (shouldForceExpire)
            {
                mEndDate = currentDate;
                mLiceseNotExpired = false;
                mHasEnteredLicense = true;
            }
            else if (licenseEndDate != null && licenseEndDate.after(currentDate))
            {
                // Entered license whose end date has not passed yet
                mEndDate = licenseEndDate;
                mLiceseNotExpired = true;
                mHasEnteredLicense = true;
            }
            else if (currentDate.before(smReleaseDate))
            {
                // We haven't yet passed the release date, still not expired
                mLiceseNotExpired = true;
            }
            else
            {
                // (licenseEndDate == null || licenseEndDate is passed) AND passed the release date

                // THE TIME IN THIS CALCULATION IS CRITICALLY IMPORTANT!
                // We need the time in case the current date and the creation date for an early audit entry are
                // different.
                AuditEntryFields entryFields = new AuditEntryFields();
                Query auditQuery = new Query();
                FieldElement auditDateEl = auditQuery.addMember(entryFields.dateCreated(), "dateCreated");
                auditQuery.addSelect(auditDateEl);
                BindVariable releaseDateBV = new BindVariable("releaseDate", smReleaseDate);
                // The comparison operator 3 is passed as is; the query keeps only audit entries
                // relative to the release date, earliest first, and at most one row.
                auditQuery.addWhere(new EqualityClause(auditDateEl, 3, releaseDateBV));
                auditQuery.addOrderByColumn(auditDateEl);
                auditQuery.setLimit(1);
                final List<?> auditResult = auditQuery.selectSingle(null);
                Date firstAuditEntryDate = (auditResult.size() == 0) ? null : (Date)auditResult.get(0);

                ObjectType projectType = ProjectType.getType();
                Date firstLoginDate = null;
                // Deal with the database pref of the firstLoginDate
                @SuppressWarnings("unchecked")
				Instance<PreferenceHelperBean> instance = CDI.current().select(PreferenceHelperBean.class, new Annotation[] {});
                final PreferenceHelperBean preferenceHelperBean = instance.get();
                try
                {
                    firstLoginDate = (Date) preferenceHelperBean.getPreferenceValue(projectType, null,
                        null, FIRST_LOGIN_PREF, false);
                    // A stored first login older than the release date is cleared, so only logins
                    // after the release can start the trial.
                    if (firstLoginDate != null && firstLoginDate.before(smReleaseDate))
                    {
                        if (smLogger.isDebugEnabled())
                        {
                            smLogger.debug("dropping first login date because it's before release date: "
                                    + DateUtil.formatSystemDate(firstLoginDate));
                        }
                        preferenceHelperBean.setPreference(projectType, null, null, FIRST_LOGIN_PREF, null);
                        firstLoginDate = null;
                    }

                    // The first login is recorded only on a real login. Calls with isLogin false
                    // leave the preference unset.
                    if (firstLoginDate == null && isLogin)
                    {
                        firstLoginDate = currentDate;
                        preferenceHelperBean.setPreference(projectType, null, null, FIRST_LOGIN_PREF, currentDate);
                    }
                }
                catch (InvalidUsernameException uie)
                {
                    // Should never get here as we should only do this for an authenticated username
                }
                finally
                {
                    // Releases the dependent bean obtained from CDI, even when reading or writing
                    // the preference throws.
                    instance.destroy(preferenceHelperBean);
                }

                // mEndDate stays null here, as it also does in the pre-release branch, so the next
                // call repeats the whole calculation, audit query included.
                if (firstAuditEntryDate == null && firstLoginDate == null)
                {
                    // Not created anything ever
                    mLiceseNotExpired = true;
                }
                else
                {
                    // Something happened, so determine which date was first and work up to 30 days from that date
                    Date startDate = firstAuditEntryDate;
                    // The trial starts at the earlier of the first audit entry and the first
                    // login, using whichever one exists.
                    if (startDate == null || (firstLoginDate != null && startDate.after(firstLoginDate)))
                        startDate = firstLoginDate;

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);
                    // Worked example: a start on day 1 of a 31-day month at 10:00 gives day 31 at
                    // 10:00. The next set moves this to day 30 at 23:59:59. Calendar is lenient,
                    // so a DATE of 0 rolls back to the last day of the previous month.
                    cal.add(Calendar.DAY_OF_YEAR, TRIAL_MAX_DAYS);
                    // Call this day minus 1 second to be the beginning of the next day so that we can
                    // see it addressed when it is expired
                    // Then build the Date
                    cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                            cal.get(Calendar.DATE) - 1,
                            23, 59, 59);
                    mEndDate = cal.getTime();
                    // Once mEndDate is set, later calls skip the audit query and only compare the
                    // current time against it.
                    mLiceseNotExpired = currentDate.before(mEndDate);
                }

            }

            if (smLogger.isDebugEnabled())
            {
                smLogger.debug("calculateExpiration called. EndDate: " + DateUtil.formatSystemDate(mEndDate));
            }
        }
        else
        {
            // Just recalculate the mLiceseNotExpired condition
            mLiceseNotExpired = currentDate.before(mEndDate);
        }

    }

    /**
     * @return the status indicating which operations are available
     * to the user, based on the ALM and SCM user counts compared to
     * the user limits.
     */
    public ReadWriteStatus getReadWriteStatus()
    {
        // If all of the ALM and SCM users are above the max, then
        // we need to only be read only

        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        Map<String, Integer> userLimit = getUserLimit();

        Map<String, Integer> userCount = userService.getUsersCount();     
        
        // A feature's users are counted only when getUsersCount reports that feature. Otherwise
        // they count as zero.
        int almUsers = 0;
        if( userCount.containsKey(USER_LIMIT_ALM) ) {
        	almUsers = userService.getAlmUserCount();
        }
        
        int scmUsers = 0;
        if( userCount.containsKey(USER_LIMIT_SCM) ) {
        	scmUsers = userService.getScmUserCount();
        }

        // Limits come from the map built in the constructor, which holds ALM and SCM, so unboxing
        // has a value. Example: limits ALM 10 and SCM 5, with 12 ALM and 2 SCM users, exceed ALM
        // but 14 <= 15, so the result is ReadWriteSCM.
        if( userLimit.get(USER_LIMIT_ALM) < almUsers )
        {
            if( ( almUsers + scmUsers )  > 
                (userLimit.get(USER_LIMIT_ALM) + userLimit.get(USER_LIMIT_SCM)))
            {
                // at least one existing user is not on a license
                return ReadWriteStatus.ReadOnlySCM;
            }
            else
            {
                // All users are on licenses
                return ReadWriteStatus.ReadWriteSCM;
            }
        }
        else
        {
            if( ( almUsers + scmUsers ) > 
                (userLimit.get(USER_LIMIT_ALM) + userLimit.get(USER_LIMIT_SCM)))
            {
                // at least one existing user is not on a license
                return ReadWriteStatus.ReadOnlyAny;
            }
            else
            {
                // All users are on licenses
                return ReadWriteStatus.ReadWriteAny;
            }
        }

    }

    /**
     * @return the user limit for each specific feature read from the local installation key
     *         or the default values if no valid key is available.
     */
    public synchronized Map<String, Integer> getUserLimit()
    {
        // In debug mode the limits set by setReachedUserLimitDebugMode are returned as is, and the
        // license key is not read.
        if (!mHasReachedUserLimitDebugMode)
        {
            if (mNeedToCalculatedUserLimit)
            {
                try
                {
                	@SuppressWarnings("unchecked")
                    Map<String, String> licenseInfo = LicenseUtil.getValueMapFromLicense();
                     
                    final String actualMachineIdent = LicenseUtil.determineMachineIdentifier();
                    final String registeredMachineIdent = licenseInfo.get("RegisteredMachineIdentifier");
                    
                    // The key's limits apply only on the machine it was registered for. On any
                    // other machine the defaults apply, the license is marked expired, and it
                    // still counts as entered.
                    if (LicenseUtil.verifyMachineAddress(actualMachineIdent, registeredMachineIdent))
                    {   
                        setUserLimits(licenseInfo);
                    }
                    else
                    {                          
                        setDefaultUserLimits();
                        markLicenseExpired(true); 
                    }
                    
                    mHasEnteredLicense = true;
                }
                catch (NumberFormatException e)
                {
                    setDefaultUserLimits();
                    mHasEnteredLicense = false;
                }
                catch (InvalidLicenseKeyFormatException e)
                {
                    setDefaultUserLimits();
                    mHasEnteredLicense = false;
                }
                catch (NoLicenseKeyException e)
                {
                    setDefaultUserLimits();
                    mHasEnteredLicense = false;
                }
            }
        }
        // We will return an immutable instance of the user limit map
        return Collections.unmodifiableMap(mUserLimitMap);
    }

    /**
     * Helper method: set the user limit based on the Registered number of user
     * from the licence info
     *
     * @param licenseTypeUserLimit A map holding License information from the
     * licence key install for the current registered number of user
     */
    private void setUserLimits(Map<String, String> licenseTypeUserLimit) 
    {            
        // Each key must be present and numeric, or the whole update stops with
        // NumberFormatException.
        mUserLimitMap.put(USER_LIMIT_ALM, Integer.parseInt(licenseTypeUserLimit.get("RegisteredNumAlmUsers"))); 
        mUserLimitMap.put(USER_LIMIT_SCM, Integer.parseInt(licenseTypeUserLimit.get("RegisteredNumScmUsers"))); 
        mUserLimitMap.put(USER_LIMIT_VC, Integer.parseInt(licenseTypeUserLimit.get("RegisteredNumVcUsers")));     
        mUserLimitMap.put(USER_LIMIT_DEVOPS, Integer.parseInt(licenseTypeUserLimit.get("RegisteredNumDevOpsUsers"))); 
        mUserLimitMap.put(USER_LIMIT_TRACKERS, Integer.parseInt(licenseTypeUserLimit.get("RegisteredNumTrackersUsers"))); 
        mUserLimitMap.put(USER_LIMIT_COLLABORATION, Integer.parseInt(licenseTypeUserLimit.get("RegisteredNumCollaborationUsers"))); 
        mUserLimitMap.put(USER_LIMIT_FORGEIQ, Integer.parseInt(licenseTypeUserLimit.get("RegisteredNumForgeIQUsers"))); 
      
        // Reached only after every count parsed, so a failed parse leaves the limit marked for
        // recalculation until defaults are set.
        mNeedToCalculatedUserLimit = false;
    }

    /**
     * Helper method: set the default user limit for each feature.
     */
    private void setDefaultUserLimits() 
    {      
    	mUserLimitMap.put(USER_LIMIT_ALM, getDefaultUserLimit(LicenseType.ALM));
    	mUserLimitMap.put(USER_LIMIT_SCM, getDefaultUserLimit(LicenseType.SCM));
    	mUserLimitMap.put(USER_LIMIT_VC, getDefaultUserLimit(LicenseType.VC));
    	mUserLimitMap.put(USER_LIMIT_DEVOPS, getDefaultUserLimit(LicenseType.DEVOPS));
        mUserLimitMap.put(USER_LIMIT_TRACKERS, getDefaultUserLimit(LicenseType.TRACKERS));
        mUserLimitMap.put(USER_LIMIT_COLLABORATION, getDefaultUserLimit(LicenseType.COLLABORATION));
        mUserLimitMap.put(USER_LIMIT_FORGEIQ, getDefaultUserLimit(LicenseType.FORGEIQ));
       
    	mNeedToCalculatedUserLimit = false;        
    }

    /**
     * Mark the flag that we need to calculate user limit.
     */
    public synchronized void markNeedToCalculateUserLimit()
    {
        mNeedToCalculatedUserLimit = true;
    }

    /**
     * @param licenseType the license type so that we know which default user limit to return
     * @return the default user limit based on a specified license type
     */
    private int getDefaultUserLimit(LicenseType licenseType)
    {
    	 
         // Only ALM and DEVOPS have non-zero defaults. Every other type defaults to 0 users.
         if (licenseType.toString().equals(LicenseType.ALM.toString()))
             return Integer.parseInt(LicenseUtilConstants.DEFAULT_ALM_USER_LIMIT);
         else if (LicenseType.DEVOPS.toString().equals(licenseType.toString()))
             return Integer.parseInt(LicenseUtilConstants.DEFAULT_DEVOPS_USER_LIMIT);
         else
             return Integer.parseInt("0");
    }

    /**
     * Set the hasReachedUserLimitDebugMode boolean value
     * @param misUserLimitDebugMode boolean, true to set hasReachedUserLimitDebugMode
     *                             false to reset hasReachedUserLimitDebugMode
     */
    public synchronized void setReachedUserLimitDebugMode(boolean misUserLimitDebugMode)
    {
    	 // create a map holding the information we need to create the debug limits
        Map<String, String> licenseTypeCountMap = new HashMap<String, String>();
        String defaultCount = "0";
        
        mHasReachedUserLimitDebugMode = misUserLimitDebugMode;
        if (misUserLimitDebugMode)
        {
            // Set the user limit equal to the number of users
            UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
            // Each limit equals the current user count, so one more ALM or SCM user exceeds its
            // limit. The other features get 0.
            licenseTypeCountMap.put("RegisteredNumAlmUsers", Integer.toString(userService.getAlmUserCount()));
            licenseTypeCountMap.put("RegisteredNumScmUsers", Integer.toString(userService.getScmUserCount()));
            licenseTypeCountMap.put("RegisteredNumVcUsers", defaultCount); 
            licenseTypeCountMap.put("RegisteredNumDevOpsUsers", defaultCount); 
            licenseTypeCountMap.put("RegisteredNumTrackersUsers", defaultCount); 
            licenseTypeCountMap.put("RegisteredNumCollaborationUsers", defaultCount);
            licenseTypeCountMap.put("RegisteredNumForgeIQUsers", defaultCount);
            setUserLimits(licenseTypeCountMap);
        }
        else
        {
            // Leaving debug mode makes the next getUserLimit read the license key again.
            markNeedToCalculateUserLimit();
        }
        // Expiration is recomputed from scratch, so any forced expiry is cleared and the license
        // and trial rules are evaluated again.
        forceCalculateExpiration();
        // Do not force the recalculation of the getReadWriteStatus() as that is always live and controlled by the mHasReachedUserLimitDebugMode
    }

    /**
     * @return true if the license has not expired
     */
    public synchronized boolean licenseNotExpired()
    {
        return mLiceseNotExpired;
    }

    /**
     * @return true if we have an entered license
     */
    public synchronized boolean hasEnteredLicenseMode()
    {
        return mHasEnteredLicense;
    }

    /**
     * Set the logic so that the license has been determined to have expired
     */
    public synchronized void markLicenseExpired(boolean hasEnteredLicense)
    {
        // Setting the end date to now means later calculateExpiration calls keep the license
        // expired, because the current time is never before it.
        mEndDate = new Date();
        mLiceseNotExpired = false;
        mHasEnteredLicense = hasEnteredLicense;
        markNeedToCalculateDaysRemaining();
    }

    /**
     * Clear the end date so that the next time we perform the expiration
     * calculation, we will actually calculate it in real time
     */
    public synchronized void forceCalculateExpiration()
    {
        // Clearing mEndDate is what makes calculateExpiration take the full path instead of only
        // comparing dates.
        mEndDate = null;
        markNeedToCalculateDaysRemaining();
        // Passing false means this recalculation never records a first login.
        calculateExpiration(false);
    }

    /**
     * Mark that we need to recalculate the number days remaining value
     */
    public synchronized void markNeedToCalculateDaysRemaining()
    {
        mNeedToCalculatedDaysRemaining = true;
    }

    /**
     * It is broken out so that we don't actually do the calculation until the user asks for the getDaysRemaining()
     * value.
     *
     * @return the number of days remaining until the trial expires (if it is a trial) OR until the license expires
     */
    public synchronized int getDaysRemaining()
    {
        // When no end date is known, for example before the trial has started, this reports
        // TRIAL_MAX_DAYS - 1, which is 29.
        if (mNeedToCalculatedDaysRemaining)
            mDaysRemaining = (mEndDate == null) ? TRIAL_MAX_DAYS - 1 :
                DateUtil.calcDifferenceInDays(true, new Date(), mEndDate);
        return mDaysRemaining;
    }

    /**
     * @return the date that the license expires
     */
    public synchronized Date getExpirationDate()
    {
        return mEndDate;
    }

}
