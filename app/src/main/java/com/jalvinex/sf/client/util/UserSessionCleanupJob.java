/*
 * Scheduled Quartz job that finds client session ids no longer in use, deletes them through the
 * authentication service and then clears all session caches.
 */
package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.server.services.ServiceUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * In case there are sessions that are inactive or were left over in the database,
 * this job is used to clear them.
 */
public class UserSessionCleanupJob implements Job, Serializable {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(UserSessionCleanupJob.class);

  public void execute(JobExecutionContext context) throws JobExecutionException {
    // A cached "pckAdmin" entry in "UserIdToUsernameCache" makes the run return early, before any
    // session lookup or deletion.
    if (ServiceUtil.getCacheService().getCachedObject("UserIdToUsernameCache", "pckAdmin") != null ) {
      logger.info("Cleaning inactive user sessions is skipped as PCK is being run");
      return;
    }
    try {
      List<String> allClientSessionId = ServiceUtil.getAuthenticationService().getAllUserSessionClientId();
      Set<String> allUnusedClintSessionIds = UserSessions.getUnusedClientSessionIds(allClientSessionId);
      // The delete call is made only when at least one unused id was found; the caches are cleared
      // either way.
      if (allUnusedClintSessionIds.size() > 0) {
        ServiceUtil.getAuthenticationService().deleteClientSession(allUnusedClintSessionIds);
      }
      // Clearing all the caches
      UserSessions.clearAllSessionCaches(true);
      
      logger.info("Cleared the inactive and left over user sessions.");
    } catch(Exception e) {
      logger.error("Error occurred while clearing the inactive and left over user sessions", e);
    }
  }

}
