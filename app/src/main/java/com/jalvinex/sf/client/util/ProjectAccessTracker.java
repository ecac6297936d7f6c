/*
 * Counts page hits per project in a static map that request threads update through countPageHit
 * and decrementPageHit, while a daemon thread periodically sends the batched counts to the
 * statistics service. Each cycle, run sleeps for the configured period and then calls
 * updateStatistics. That call takes the hit map and the admin login map, each under its own lock,
 * and puts empty maps in their place. It merges them into one counter per project and submits the
 * result under the anonymous session key. The loop ends once stop is called, on an interrupt, or
 * when an update throws.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.statistics.ProjectStatisticsCounters;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.Stoppable;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *  Daemon that batches information on individual access to projects and updates project level statistics.
 */
public class ProjectAccessTracker implements Runnable, Stoppable
{
    /**
     * Volatile so that a stop call made on another thread is seen by the running loop without any
     * locking.
     */
    private volatile boolean mStopped;

    private long mSleepPeriod;
    
    private static final Logger smLogger = Logger.getLogger(ProjectAccessTracker.class);
    

    /**
     * Maps each ProjectKey to its net hit count as a Long. The reference is replaced on every
     * update, so access goes through the separate lock object rather than synchronizing on the map
     * itself.
     */
    private static Map smActivity = new HashMap();
    private static final Object smActivityLock = new Object();

    private static Map smAdminLoginActivity = new HashMap();
    private static final Object smAdminLoginActivityLock = new Object();    
    
    /**
     * Use this to increment the page hit for a specified project.
     */
    public static void countPageHit(ProjectKey projectId)
    {
        synchronized (smActivityLock)
        {
            Long pageHitCount = (Long) smActivity.get(projectId);
            if (pageHitCount == null)
            {
                // The first hit for a project stores 1; for example, two hits followed by one
                // decrement leave 1.
                pageHitCount = new Long(1);
            }
            else
            {
                pageHitCount = new Long(pageHitCount.longValue() + 1);
            }
            smActivity.put(projectId, pageHitCount);
        }
    }
    
    /**
     * Decrements the page hit for a specified project.
     */
    public static void decrementPageHit(ProjectKey projectId)
    {
        synchronized (smActivityLock)
        {
            Long pageHitCount = (Long) smActivity.get(projectId);
            if (pageHitCount == null)
            {
                // A decrement with no prior entry stores -1, so a project's net count can be
                // negative until later hits arrive.
                pageHitCount = new Long(-1);
            }
            else
            {
                pageHitCount = new Long(pageHitCount.longValue() - 1);
            }
            smActivity.put(projectId, pageHitCount);
        }
    }    
    
    

    /* 
     * @see java.lang.Runnable#run()
     */
    public void run()
    {

        // The period is read only once, when run starts, so a changed setting takes effect only on
        // the next run call.
        mSleepPeriod = SfConfiguration.getConfiguration().getSfceDaemonSleepPeriod();

        while (!isStopped())
        {
            try
            {
                Thread.sleep(mSleepPeriod);
            }
            catch (InterruptedException e)
            {
                smLogger.error(
                    "Error during thread wait! Thread will be restarted.",
                    e);
                // Returning ends the loop, so any counts gathered since the last update stay in
                // the maps until updateStatistics is called again.
                return;
            }
            
            try
            {
                updateStatistics();
            }
            catch (Throwable t)
            {
                // Any Throwable ends the thread. Maps already taken by getActivityForUpdate are
                // not restored, so their counts are not submitted.
                smLogger.error(
                    "Error updating project statistics. Thread will be restarted.",
                    t);
                return;
            }
            
            
        }
    }
    
    /**
     * Updates statistics for all projects
     */
    public static void updateStatistics() throws Exception
    {
        // Taking both maps first means new hits go into fresh maps while the service call runs,
        // and no counts are held back by it.
        Map activity = getActivityForUpdate();
        Map loginActivity = getLoginActivityForUpdate();
        
        StatisticsService statistics = ServiceUtil.getStatisticsService();

        statistics.updateAllProjectStatistics(concatenate(activity, loginActivity), 
                new UserSessionKey[] {UserConstants.ANONYMOUS_USERSESSION_KEY});
    }

    /**
     * @return the collected admin login activity, replaced by a new empty map
     */
    private static Map getLoginActivityForUpdate()
    {
        Map loginActivity;
        synchronized(smAdminLoginActivityLock)
        {
            if (smAdminLoginActivity.size() != 0)
            {
            // take the current map atomically and replace it with a new one
            loginActivity = smAdminLoginActivity;
                smAdminLoginActivity = new HashMap();        
            
            }
            else
            {
                loginActivity = new HashMap();
            }
        }
        return loginActivity;
    }

    /**
     * @return the collected page hit activity, replaced by a new empty map
     */
    private static Map getActivityForUpdate()
    {
        Map activity;
        synchronized(smActivityLock)
        {
            if (smActivity.size() != 0)
            {
                // take the current map atomically and replace it with a new one
                activity = smActivity;
                
                // After the swap, only this caller holds the old map, so it can be read outside
                // the lock without racing countPageHit.
                smActivity = new HashMap();
            }
            else
            {
                activity = new HashMap();
            }
        }
        return activity;
    }
    
    private static Map concatenate(Map activity, Map loginActivity)
    {
        // Worked example: activity {A:3} and login {A:1, B:2} give A with counters (3, 1) and B
        // with login-only counters (2). A project with hits but no logins gets a null login count.
        Map result = new HashMap();
        Set entries = activity.entrySet();
        for (Iterator iterator = entries.iterator(); iterator.hasNext();)
        {
            Map.Entry projectKeyEntry = (Map.Entry) iterator.next();
            ProjectKey projectKey = (ProjectKey) projectKeyEntry.getKey();
            Long projectCount = (Long) projectKeyEntry.getValue();
            Long adminLogin = (Long) loginActivity.get(projectKey);
            result.put(projectKey, new ProjectStatisticsCounters(projectCount, adminLogin));
        }
        for (Iterator iterator = loginActivity.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry projectKeyEntry = (Map.Entry) iterator.next();
            ProjectKey projectKey = (ProjectKey) projectKeyEntry.getKey();
            // Skips projects already added in the first loop, so their admin login count is not
            // set twice.
            if (result.get(projectKey) == null)
            {
                Long adminLogin = (Long) projectKeyEntry.getValue();
                result.put(projectKey, new ProjectStatisticsCounters(adminLogin));
            }
        }
        return result;
    }

    /* 
     * @see com.jalvinex.sf.common.util.Stoppable#isStopped()
     */
    public boolean isStopped()
    {
        return mStopped;
    }

    /* 
     * @see com.jalvinex.sf.common.util.Stoppable#stop()
     */
    public void stop()
    {
        mStopped = true;
    }

}
