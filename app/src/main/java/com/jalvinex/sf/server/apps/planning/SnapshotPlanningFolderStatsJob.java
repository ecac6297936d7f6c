/*
 * Quartz job that creates planning folder stats snapshots for every project that has non-deleted
 * planning folders on the snapshot date. It runs inside a system-user transaction context, which
 * the finally block clears whether or not the work succeeds. An ObjectAlreadyExistsException for
 * one project is logged at debug level and skipped. Any other exception ends the loop and leaves
 * execute.
 */
package com.jalvinex.sf.server.apps.planning;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.planning.util.PlanningFolderStatsUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SnapshotPlanningFolderStatsJob
    implements Job,Serializable {
  private static final long serialVersionUID = -3922156740787511737L;
  private static Logger smLogger = Logger.getLogger(SnapshotPlanningFolderStatsJob.class);

  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
    if( smLogger.isDebugEnabled() ) {
      smLogger.debug("SnapshotPlanningFolderStatsJob.execute start");
    }
    TransactionUtil.createSystemUserTransaction();
    try {
      // The date comes from the trigger's scheduled fire time rather than the current time, so a
      // late run still targets the same date. It is passed through DateUtil.getPreviousDate and
      // then DateUtil.getCeilOfDate.
      Date snapshotDate = DateUtil.getCeilOfDate(DateUtil.getPreviousDate(jobExecutionContext.getScheduledFireTime()));
      PlanningFolderService pfService = ServiceUtil.getPlanningFolderService();
      // The project set is computed for the same snapshotDate that each snapshot is created with.
      Set projectIds = PlanningFolderStatsUtil.getProjectsWithNonDeletedPlanningFolders(snapshotDate);
      for (Object pIdObject: projectIds) {
        ProjectKey pId = (ProjectKey)pIdObject;
        try {
          pfService.createPlanningFolderStatsSnapshots(pId, snapshotDate, new UserSessionKey[0]);
        } catch (ObjectAlreadyExistsException e) {
          if( smLogger.isDebugEnabled() ) {
            smLogger.debug("SnapshotPlanningFolderStatsJob snapshot already exists for project " + pId);
          }
        }
      }
    } finally {
      TransactionUtil.clearTransactionContext();
    }

    if( smLogger.isDebugEnabled() ) {
      smLogger.debug("SnapshotPlanningFolderStatsJob.execute end");
    }
  }

}
