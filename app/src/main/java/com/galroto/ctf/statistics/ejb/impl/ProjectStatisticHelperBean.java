/*
 * Records daily per-project activity counters and later forwards them, with other daily counts, to
 * a remote statistics service through SoapHelper. updateAllProjectStatistics and
 * updateProjectStatistics add the collected site-hit and admin-login counts to one row per project
 * per day, creating the row when none exists. createProjectStatistics later selects rows not yet
 * marked aggregated and either removes them or passes them to aggregateProjectActivity. That
 * method also gathers download, upload, commit, forum-post and tracker counts, pushes them with
 * retries, and marks the row aggregated only on success. Site admins are emailed when a project is
 * not public, has been deleted, or could not be pushed.
 */
package com.galroto.ctf.statistics.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.statistic.model.FrsStatistic;
import com.galroto.ctf.statistic.model.ProjectStatistic;
import com.galroto.ctf.statistics.ProjectStatisticsCounters;
import com.galroto.ctf.statistics.repository.FrsStatisticRepository;
import com.galroto.ctf.statistics.repository.ProjectStatisticRepository;
import com.galroto.ctf.statistics.util.StatisticsDateUtil;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.server.apps.statistics.SoapHelper;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.querygenerator.operator.CountAggregation;
import com.jalvinex.sf.server.fields.discussion.PostFields;
import com.jalvinex.sf.server.fields.scm.ScmFileVersionFields;
import com.jalvinex.sf.server.fields.statistics.ProjectStatisticFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.statistics.SfDotNetConfigurationException;
import com.jalvinex.sf.server.services.statistics.SfDotNetIntegrationException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ProjectStatisticHelperBean {

    /**
     * Named logger channel shared by both the collection and push paths, so one log holds the
     * whole daily run.
     */
    private static final Logger smDotNetLogger = Logger.getLogger("dotNetService");

    /**
     * Maximum number of push attempts per statistics row in aggregateProjectActivity; a thrown
     * integration exception counts as a used attempt.
     */
    private static final int smNumberRetry = 3;

    @EJB private CoreService coreService;

    @Inject private ConfigurationHelperBean configurationHelperBean;

    @EJB private MessagingService messagingService;

    @EJB private AccessControlService accessControlService;

    @Inject private ProjectStatisticRepository projectStatisticRepository;

    @Inject private FrsStatisticRepository frsStatisticRepository;

    public ProjectStatisticHelperBean() {
    }

    /**
     * The map is keyed by ProjectKey and holds ProjectStatisticsCounters; only projects returned
     * by the configuration are visited, so counters for any other key are ignored.
     */
    public void updateAllProjectStatistics(Map projectStatistics) {
        smDotNetLogger.info("**********************************************************************************");
        smDotNetLogger.info("(daemon) Going to update project statistics values in the database");
        // These configured projects decide which projects get a daily row, whether or not the map
        // has counters for them.
        List sfceProjectKeys = configurationHelperBean.getSFCEProjectKeys();

        // get today's date
        Date now = new Date();

        // round down to the start of the day
        Date statDate = StatisticsDateUtil.getFloorOfDate(now);
        smDotNetLogger.info("(daemon) date = " + statDate.toString());

        // iterate through all projects in SFCE that need to be watched for statistics
        Iterator iterator = sfceProjectKeys.iterator();

        // One failing project must not stop the rest, so a missing project is logged and the loop
        // continues with the next key.
        while (iterator.hasNext()) {
            ProjectKey projectKey = (ProjectKey) iterator.next();
            // A project with no entry yields null here, which updateProjectStatistics treats as
            // zero hits and zero logins.
            ProjectStatisticsCounters projectStatisticsValue = (ProjectStatisticsCounters) projectStatistics.get(projectKey);

            try {
                updateProjectStatistics(projectKey, statDate, projectStatisticsValue);
            } catch (NoSuchObjectException e) {
                // The exception comes from the insert path in updateProjectStatistics, where
                // getProjectData is called for a project with no row for the day.
                smDotNetLogger.warn("(daemon) the Project - " + projectKey.getGuid() + " does not exist.");
            }
        } // while
    }

    /**
     * For a given project, update the statistics count in the database with the data collected from
     * the filters
     */
    public void updateProjectStatistics(ProjectKey projectId, Date statDate, ProjectStatisticsCounters projectStatisticsCounters)
            throws NoSuchObjectException {
        // statDate is expected to be the start of a day, because rows are looked up by exact
        // project and date match.
        smDotNetLogger.info("-- (daemon) project " + projectId.getGuid());

        // warn if this project is not public, the statistics are updated anyway
        if (!isProjectPublic(projectId)) {
            // Non-public projects still get rows here; they are filtered out later in
            // createProjectStatistics, which removes their rows instead of pushing them.
            smDotNetLogger.warn("---(daemon) this project is not public. Will update this project but statistics won't be pushed if project not made public");
        }

        // get the statistics data if there is any
        long projectHitCount = 0, adminLoginCount = 0;

        // Both counters fall back to zero independently, so a null hit count with a login count of
        // 4 gives hits 0 and logins 4.
        if (projectStatisticsCounters != null) {
            Long projectHitCountL = projectStatisticsCounters.getSiteHitCount();
            Long adminLoginCountL = projectStatisticsCounters.getAdminLoginCount();
            projectHitCount = (projectHitCountL != null) ? projectHitCountL.longValue() : 0;
            adminLoginCount = (adminLoginCountL != null) ? adminLoginCountL.longValue() : 0;
        }

        // findByProjectAndDate signals a missing row with NoSuchObjectException, so the catch
        // block below is the insert path rather than an error path.
        try {
            // retrieve the row for today if exists
            ProjectStatistic projectStatistic = projectStatisticRepository.findByProjectAndDate(projectId.getGuid(), statDate);

            // update this row
            if ((projectHitCount != 0) || (adminLoginCount != 0)) {
                // The counters are passed as amounts to add to the existing row; calling this
                // twice with the same counters for one day counts them twice. The write is skipped
                // when both are zero.
                projectStatisticRepository.incrementStatisticsCount(projectHitCount, adminLoginCount, projectStatistic);
                smDotNetLogger.info("---(daemon) incrementing projectHitCount by: " + projectHitCount + " and adminLoginCount by" + adminLoginCount);
            }
        } catch (NoSuchObjectException e1) {
            // insert an new row - not templates though
            ProjectDO projectDO = coreService.getProjectData(projectId, new UserSessionKey[0]);

            // Projects whose parent path is the templates branch never get a row, so they are
            // never pushed. The check only runs when no row exists yet.
            if (projectDO.getPath().getParentProjectPath().equals(ProjectPath.TEMPLATES_BRANCH)) {
                return;
            } // if

            // A row is created even with both counts at zero, so every watched non-template
            // project gets one row per day for the push job to pick up.
            projectStatisticRepository.create(projectId, statDate, projectHitCount, adminLoginCount);
            smDotNetLogger.info("---(daemon) created a new record in table project-activity with values: projectHitCount=" + projectHitCount
                    + " and adminLoginCount=" + adminLoginCount);
        } // try_catch
    }

    /**
     * Go through the project statistics of all projects which have not been aggregated yet and push
     * the aggregated statistics to sourceforge.net via its web service interface
     */
    public void createProjectStatistics() {
        // The push job is meant to run after daily rows exist; any row it processes either gets
        // removed or, on a successful push, marked aggregated, so it is not handled again.
        Date fullDate = new Date();
        ConfigurationDO configDO = configurationHelperBean.getConfiguration();

        smDotNetLogger.info("**********************************************************************************");
        smDotNetLogger.info("Server name= " + configDO.getServerName());
        smDotNetLogger.info("Starting gathering information before sending it to sourceforge.net at " + fullDate.toString());

        // get the date with no time
        Date today = StatisticsDateUtil.getFloorOfDate(fullDate);

        Query query = new Query();

        // select * from project_statistics
        // where aggregated = 0 and stat_date < today
        ProjectStatisticFields projStatFields = new ProjectStatisticFields();
        // The aggregated field is added as a member only for the where clause; just three columns
        // are selected.
        FieldElement statisticsIdField = query.addMember(projStatFields.id(), "statisticsId");
        FieldElement projectIdField = query.addMember(projStatFields.project().id(), "projectId");
        FieldElement statDateField = query.addMember(projStatFields.statDate(), "statDate");
        FieldElement aggregatedField = query.addMember(projStatFields.aggregated(), "aggregated");
        query.addSelect(statisticsIdField);
        query.addSelect(projectIdField);
        query.addSelect(statDateField);

        // Rows still unaggregated are chosen whatever their age, so a day that failed to push
        // earlier is retried on every later run.
        query.addWhere(new EqualityClause(aggregatedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        BindVariable statDateVar = query.addUniqueBindVariable("statDateVar");
        // The bound is the start of the current day, inclusive, compared against stored stat
        // dates.
        query.addWhere(new EqualityClause(statDateField, EqualityClause.LESS_THAN_OR_EQUAL, statDateVar));
        query.setBindVariableValue(statDateVar.getName(), today);

        // The generic execute result is cast through Object to reach GenericDataList.
        GenericDataList dataList = (GenericDataList) (Object) query.execute();
        Iterator iterator = dataList.iterator();

        while (iterator.hasNext()) {
            GenericDataRow dataRow = (GenericDataRow) iterator.next();
            // Column positions follow the addSelect order above: 0 is the statistics id, 1 the
            // project key, 2 the stat date. Reordering the selects breaks these casts.
            String statisticId = ((GuidKey) dataRow.get(0)).getGuid();
            ProjectKey projectId = ((ProjectKey) dataRow.get(1));
            Date statDate = (Date) dataRow.get(2);

            // if the project is not public, then remove that row from the
            // database
            if (!isProjectPublic(projectId)) {
                smDotNetLogger.info("***********************");
                smDotNetLogger.info("Project " + projectId.getGuid() + " is not public. Not sending statistics to sourceforge.net");
                sendEmailToSiteAdminsProjectNotPublic(projectId);
                removeRow(statisticId, projectId, statDate);
                smDotNetLogger.info("***********************");
            } else {
                // collect the rest of the aggregated data and send it to
                // sourceforge.net
                aggregateProjectActivity(statisticId, projectId, statDate);
            } // if_else
        } // while

        smDotNetLogger.info("Service done at " + (new Date()).toString());
        smDotNetLogger.info("**********************************************************************************");
    }

    private boolean isProjectPublic(ProjectKey projectId) {
        // A project counts as public only when its access level equals the all-users class; any
        // other level, including narrower classes, is treated as not public.
        Integer level = accessControlService.getProjectAccessLevel(projectId, new UserSessionKey[0]);

        if (!level.equals(RBACConstants.DEFAULT_USER_CLASS_ALL)) {
            return false;
        } // if

        return true;
    }

    /**
     * Returns the stored hit count for that exact day, or 0 when no row exists for the project and
     * date.
     */
    public long getProjectHits(ProjectKey projectId, Date statDate) {
        long days_project_hits = 0;

        // for the variable days_project_hits, get the project hit count
        // from the DB

        try {
            ProjectStatistic projectStatistic = projectStatisticRepository.findByProjectAndDate(projectId.getGuid(), statDate);
            days_project_hits = projectStatistic.getAccessCount();
        } catch (NoSuchObjectException e) {
            // do nothing
        }

        return days_project_hits;
    }

    /**
     * Same lookup as getProjectHits but returns the admin login count, also 0 when the row is
     * missing.
     */
    public long getProjectAdminHits(ProjectKey projectId, Date statDate) {
        long days_project_admin_logins = 0;
        // for the variable days_project_admin_logins, get the admin login
        // count from the database

        try {
            ProjectStatistic projectStatistic = projectStatisticRepository.findByProjectAndDate(projectId.getGuid(), statDate);
            days_project_admin_logins = projectStatistic.getAdminLoginCount();
        } catch (NoSuchObjectException e) {
            // do nothing
        }

        return days_project_admin_logins;
    }

    /**
     * Reads the remote service credentials and endpoint from the configuration and asks SoapHelper
     * to check the project mapping against the remote side; failures surface as
     * SfDotNetConfigurationException.
     */
    public void verifySfDotNetIntegration() throws SfDotNetConfigurationException {
        ConfigurationDO configDO = configurationHelperBean.getConfiguration();
        String username = configDO.getDotnetUser();
        String password = configDO.getDotnetPassword();
        String serviceUrl = configDO.getDotnetServiceUrl();
        String serviceName = configDO.getDotnetServiceName();

        Map projectMap = configurationHelperBean.getSFCEProjectMapping();
        // Keys and values of the mapping are copied into two arrays of the map's size, project ids
        // in keys and mapped remote ids in values.
        String[] keys = (String[]) projectMap.keySet().toArray(new String[projectMap.keySet().size()]);
        String[] values = (String[]) projectMap.values().toArray(new String[projectMap.keySet().size()]);

        SoapHelper soapHelper = SoapHelper.getHelper(username, password, serviceUrl, serviceName);
        soapHelper.verifyDotNetIntegration(keys, values);
    }

    /**
     * Expects statisticId to name an existing unaggregated row for projectId on statDate, as
     * selected by createProjectStatistics. It ends in one of four ways: row removed, row removed
     * with an email, row marked aggregated, or failure email with the row left for the next run.
     */
    public void aggregateProjectActivity(String statisticId, ProjectKey projectId, Date statDate) {
        smDotNetLogger.info("***********************");
        smDotNetLogger.info("Sending data for projectId " + projectId.getGuid() + " and date " + statDate);

        // check whether this project is still mapped in the configuration (not really
        // necessary, but just to be sure)
        Map projectMap = configurationHelperBean.getSFCEProjectMapping();
        // The mapping is keyed by the project guid string and read again on each call, so a
        // project removed from the configuration since the row was written is noticed here.
        String dotNetURL = (String) projectMap.get(projectId.getGuid());
        smDotNetLogger.info("sfDotNet project URL is " + dotNetURL);

        // An unmapped project has its row removed silently, with no email to admins.
        if (dotNetURL == null) {
            // remove the row
            smDotNetLogger.info("This project is not anymore a project mapped in the configuration file ...skipping it ");
            removeRow(statisticId, projectId, statDate);

            return;
        }

        // check whether the project has been deleted
        ProjectPath projectPath = null;

        try {
            // The project path is needed for the file release lookup below; a
            // NoSuchObjectException here is taken to mean the project was deleted.
            projectPath = coreService.getProjectPath(projectId, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            smDotNetLogger.info("This project has been deleted ...skipping it..");

            // remove the row
            removeRow(statisticId, projectId, statDate);

            sendEmailToSiteAdminsProjectDeleted(projectId);

            return;
        }

        // The calendar holds statDate plus one day, the exclusive-start, inclusive-end window used
        // by the three count queries. A statDate at midnight of day D gives the range after D
        // 00:00 up to and including D+1 00:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(statDate);
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        long days_download_total = 0;
        long days_upload_total = 0;

        // File release counts are keyed by the project path string and the day; when no record
        // exists both downloads and uploads stay 0.
        try {
            FrsStatistic frsStatistic = frsStatisticRepository.findByContextAndDate(projectPath.getPathString(), statDate);
            days_download_total = frsStatistic.getDownloaded();
            days_upload_total = frsStatistic.getCreated();
        } catch (NoSuchObjectException e) {
            // do nothing
        }

        // the logo hit count - not sent to sourceforge.net
        long days_logo_hits = 0;

        // get the site hit count if any (may not be -- depends on how
        // connected the users are) - used by sourceforge.net
        long days_project_hits = 0;

        // get the admin hit count if any (may not be -- depends on how
        // connected the users are) - used by sourceforge.net
        long days_project_admin_logins = 0;

        // Reads the same daily row that updateProjectStatistics filled; if it is missing, hits and
        // logins stay 0.
        try {
            ProjectStatistic projectStatistic = projectStatisticRepository.findByProjectAndDate(projectId.getGuid(), statDate);
            days_project_hits = projectStatistic.getAccessCount();
            days_project_admin_logins = projectStatistic.getAdminLoginCount();
        } catch (NoSuchObjectException e) {
            // do nothing
        }

        // get the SCM commit count - used by sourceforge.net
        Query scmQuery = new Query();
        ScmFileVersionFields scmFileVersionFields = new ScmFileVersionFields();
        FieldElement versionIdElement = scmQuery.addMember(scmFileVersionFields.id(), "versionId");
        // Counting version ids per project in the date window gives the number of committed file
        // versions, not distinct commits.
        FieldElement commitCountElement = scmQuery.addOperator(new CountAggregation(), versionIdElement, "commitCount");
        FieldElement dateCreatedElement = scmQuery.addMember(scmFileVersionFields.commitId().extensionItem().dateCreated(), "dateCreated");
        FieldElement projectIdElement = scmQuery.addMember(scmFileVersionFields.commitId().extensionItem().folder().project().id(), "projectId");
        // The project filter compares against the guid string, while the date bounds use bind
        // variables set right after each clause.
        scmQuery.addWhere(new EqualityClause(projectIdElement, EqualityClause.EQUALS, projectId.getGuid()));
        BindVariable startDateVar = scmQuery.addUniqueBindVariable("startDateVar");
        scmQuery.addWhere(new EqualityClause(dateCreatedElement, EqualityClause.GREATER_THAN, startDateVar));
        scmQuery.setBindVariableValue(startDateVar.getName(), statDate);
        BindVariable endDateVar = scmQuery.addUniqueBindVariable("endDateVar");
        scmQuery.addWhere(new EqualityClause(dateCreatedElement, EqualityClause.LESS_THAN_OR_EQUAL, endDateVar));
        scmQuery.setBindVariableValue(endDateVar.getName(), calendar.getTime());
        scmQuery.addSelect(commitCountElement);
        // selectSingle returns one row whose first element is the count; a null count is turned
        // into 0.
        List resultList = scmQuery.selectSingle(null);
        Integer result = (Integer) resultList.get(0);
        long days_scm_commits = (result == null) ? 0 : result.intValue();

        // the mailing list post count - not sent to sourceforge.net
        long days_ml_posts = 0;

        // get the forum post count - used by sourceforge.net
        Query postQuery = new Query();
        PostFields postFields = new PostFields();
        FieldElement postIdElement = postQuery.addMember(postFields.id(), "postId");
        FieldElement postCountElement = postQuery.addOperator(new CountAggregation(), postIdElement, "postCount");
        // The element variables are reused, but each query gets its own bind variables from its
        // own Query object, so the names can repeat across queries.
        dateCreatedElement = postQuery.addMember(postFields.extensionItem().dateCreated(), "dateCreated");
        projectIdElement = postQuery.addMember(postFields.extensionItem().folder().project().id(), "projectId");
        postQuery.addWhere(new EqualityClause(projectIdElement, EqualityClause.EQUALS, projectId.getGuid()));
        startDateVar = postQuery.addUniqueBindVariable("startDateVar");
        postQuery.addWhere(new EqualityClause(dateCreatedElement, EqualityClause.GREATER_THAN, startDateVar));
        postQuery.setBindVariableValue(startDateVar.getName(), statDate);
        endDateVar = postQuery.addUniqueBindVariable("endDateVar");
        postQuery.addWhere(new EqualityClause(dateCreatedElement, EqualityClause.LESS_THAN_OR_EQUAL, endDateVar));
        postQuery.setBindVariableValue(endDateVar.getName(), calendar.getTime());
        postQuery.addSelect(postCountElement);
        resultList = postQuery.selectSingle(null);
        result = (Integer) resultList.get(0);
        // Same null-to-zero handling as the commit count, over forum posts created in the day
        // window.
        long days_forum_posts = (result == null) ? 0 : result.intValue();

        // get the tracker artifact submissions count - used by sourceforge.net
        Query artifactQuery = new Query();
        ArtifactFields artifactFields = new ArtifactFields();
        FieldElement artifactIdElement = artifactQuery.addMember(artifactFields.id(), "artifactId");
        FieldElement artifactCountElement = artifactQuery.addOperator(new CountAggregation(), artifactIdElement, "artifactCount");
        dateCreatedElement = artifactQuery.addMember(artifactFields.extensionItem().dateCreated(), "dateCreated");
        projectIdElement = artifactQuery.addMember(artifactFields.extensionItem().folder().project().id(), "projectId");
        artifactQuery.addWhere(new EqualityClause(projectIdElement, EqualityClause.EQUALS, projectId.getGuid()));
        startDateVar = artifactQuery.addUniqueBindVariable("startDateVar");
        artifactQuery.addWhere(new EqualityClause(dateCreatedElement, EqualityClause.GREATER_THAN, startDateVar));
        artifactQuery.setBindVariableValue(startDateVar.getName(), statDate);
        endDateVar = artifactQuery.addUniqueBindVariable("endDateVar");
        artifactQuery.addWhere(new EqualityClause(dateCreatedElement, EqualityClause.LESS_THAN_OR_EQUAL, endDateVar));
        artifactQuery.setBindVariableValue(endDateVar.getName(), calendar.getTime());
        artifactQuery.addSelect(artifactCountElement);
        resultList = artifactQuery.selectSingle(null);
        result = (Integer) resultList.get(0);
        // Tracker artifacts are counted by creation date in the same window as posts and commits.
        long days_tracker_submissions = (result == null) ? 0 : result.intValue();

        smDotNetLogger.info("days_project_hits=" + days_project_hits);
        smDotNetLogger.info("days_project_admin_logins=" + days_project_admin_logins);
        smDotNetLogger.info("days_download_total=" + days_download_total);
        smDotNetLogger.info("days_upload_total=" + days_upload_total);
        smDotNetLogger.info("days_forum_posts=" + days_forum_posts);
        smDotNetLogger.info("days_tracker_submissions=" + days_tracker_submissions);
        smDotNetLogger.info("days_scm_commits=" + days_scm_commits);

        // send the new aggregated data to sourceforge.net
        boolean returnStatus = false;

        // The loop stops at the first true result; for example false, then an exception, then true
        // uses all three attempts and succeeds, while three failures fall through to the failure
        // branch.
        for (int i = 0; !returnStatus && (i < smNumberRetry); i++) {
            try {
                smDotNetLogger.info("attempt number " + (i + 1));
                // The argument order must match pushToSfDotNet's parameters: upload total is
                // passed as fileReleaseCount and commits as cvsCommitCount.
                returnStatus = pushToSfDotNet(projectId, statDate, days_download_total, days_project_hits, days_scm_commits, days_upload_total, days_project_admin_logins,
                        days_tracker_submissions, days_forum_posts);
            } catch (SfDotNetIntegrationException e) {
                // do nothing, the next attempt is made
            }
        } // for

        if (returnStatus) {
            try {
                // The row is looked up again by its id and flagged aggregated so that later runs
                // of createProjectStatistics no longer select it.
                ProjectStatistic projectStatistic = projectStatisticRepository.findById(statisticId);
                projectStatistic.setAggregated(true);
                smDotNetLogger.info("Data successfully sent to sourceforge.net");
            } catch (NoSuchObjectException e) {
                // SfSystemException must be unchecked, since this method declares none; it leaves
                // createProjectStatistics too, so remaining rows in that run are not processed.
                throw new SfSystemException(e);
            } // try_catch
        } else {
            smDotNetLogger.info("Failed to send data to sourceforge.net");
            // The row stays unaggregated, so the next push run selects and retries it, and admins
            // are emailed again if it fails again.
            sendMessageToSiteAdminsWhenFailed(projectId, statDate);
        }

        smDotNetLogger.info("***********************");
    }

    /**
     * push the collected data using web services to sourceforge.net
     * 
     * @return boolean status: true if success, false otherwise
     */
    private boolean pushToSfDotNet(ProjectKey sfceProfectId, Date activityDate, long downloadCount, long siteHitCount, long cvsCommitCount, long fileReleaseCount,
            long projectAdminLoginCount, long artifactCreatedCount, long postCount) throws SfDotNetIntegrationException {
        // Configuration and the SoapHelper are fetched on every attempt, so each retry uses the
        // current credentials and endpoint.
        ConfigurationDO configDO = configurationHelperBean.getConfiguration();
        String username = configDO.getDotnetUser();
        String password = configDO.getDotnetPassword();
        String serviceUrl = configDO.getDotnetServiceUrl();
        String serviceName = configDO.getDotnetServiceName();

        SoapHelper soapHelper = SoapHelper.getHelper(username, password, serviceUrl, serviceName);

        Map projectMapping = configurationHelperBean.getSFCEProjectMapping();
        // The remote project id comes from the same mapping checked in aggregateProjectActivity
        // and is sent alongside the local project guid.
        String sfDotHetProjectId = (String) projectMapping.get(sfceProfectId.getGuid());

        // The result of loadStatistics is passed straight back; its exceptions reach the retry
        // loop in aggregateProjectActivity.
        return soapHelper.loadStatistics(sfDotHetProjectId, sfceProfectId.getGuid(), activityDate, downloadCount, siteHitCount, cvsCommitCount, fileReleaseCount,
                projectAdminLoginCount, artifactCreatedCount, postCount);
    }

    /**
     * called whenever sending the statistics via the web service failed
     */
    public void sendMessageToSiteAdminsWhenFailed(ProjectKey projectId, Date day) {
        // Sends one templated system email to every site admin with the project key and the failed
        // day as template context.
        smDotNetLogger.info("Will try sending emails to siteadmins for project " + projectId.getGuid() + " and day " + day.toString());

        UserDO[] siteAdmins = ServiceUtil.getUserService().getSiteAdmins();
        final String templateName = "sfce_failed_sending_stats_template";
        Map context = new HashMap();
        context.put("projectId", projectId);
        // The date goes into the context as its toString form, not as a Date object.
        context.put("date", day.toString());

        try {
            smDotNetLogger.info("..Sending email to siteAdmins (found " + siteAdmins.length + ")");
            // A disabled template raises TemplateDisabledException, which is only logged, so a
            // missing notification never stops the push job.
            messagingService.sendTemplatedSystemEmail(siteAdmins, templateName, context, new UserSessionKey[0]);
        } catch (TemplateDisabledException e) {
            smDotNetLogger.info("...Failed to send email to siteAdmins");
        }
    }

    /**
     * called whenever the project is not set to public
     */
    public void sendEmailToSiteAdminsProjectNotPublic(ProjectKey projectId) {
        // Called once per non-public row by createProjectStatistics, so several unpushed days of
        // one project produce several emails.
        smDotNetLogger.info("Sending email to site admin to warn them that project " + projectId.getGuid() + " is not public and statistics won't be sent to sourceforge.net for this project");

        UserDO[] siteAdmins = ServiceUtil.getUserService().getSiteAdmins();
        final String templateName = "sfce_project_not_public_template";
        Map context = new HashMap();
        // Only the project key is put into the context for this template.
        context.put("projectId", projectId);

        try {
            smDotNetLogger.info("..Sending email to siteAdmins (found " + siteAdmins.length + ")");
            messagingService.sendTemplatedSystemEmail(siteAdmins, templateName, context, new UserSessionKey[0]);
        } catch (TemplateDisabledException e) {
            smDotNetLogger.info("...Failed to send email to siteAdmins");
        }
    }

    /**
     * Deletes the row by its statistics id; a row already gone is ignored, so calling this twice
     * for the same id is harmless.
     */
    private void removeRow(String statisticsId, ProjectKey projectKey, Date statDate) {
        smDotNetLogger.info("Removing the row in the database");

        try {
            ProjectStatistic projectStatistic = projectStatisticRepository.findById(statisticsId);
            projectStatisticRepository.remove(projectStatistic);
        } catch (NoSuchObjectException noSuchObjectException) {
            // do nothing if this project statistics has been deleted already
        }
    }

    /**
     * Called when getProjectPath reports the project as missing, after its row has been removed; a
     * disabled template is logged and skipped as in the other email methods.
     */
    public void sendEmailToSiteAdminsProjectDeleted(ProjectKey projectId) {
        smDotNetLogger.info("Sending email to site admin to warn them that project " + projectId.getGuid() + " has been deleted");

        UserDO[] siteAdmins = ServiceUtil.getUserService().getSiteAdmins();
        final String templateName = "sfce_project_deleted_template";
        Map context = new HashMap();
        context.put("projectId", projectId);

        try {
            smDotNetLogger.info("..Sending email to siteAdmins (found " + siteAdmins.length + ")");
            messagingService.sendTemplatedSystemEmail(siteAdmins, templateName, context, new UserSessionKey[0]);
        } catch (TemplateDisabledException e) {
            smDotNetLogger.info("...Failed to send email to siteAdmins");
        }
    }
}
