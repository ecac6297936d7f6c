package com.galroto.ctf.dashboard.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dashboard.information.ProjectStatusInformation;
import com.galroto.ctf.dashboard.information.ProjectTaskInformation;
import com.galroto.ctf.dashboard.information.ProjectTrackerInformation;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.AuditChangeFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectActivityFields;
import com.jalvinex.sf.server.fields.taskmgr.TaskAppFolderFields;
import com.jalvinex.sf.server.fields.taskmgr.TaskFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.MostActiveProjectList;
import com.jalvinex.sf.server.services.core.MostActiveProjectRow;
import com.jalvinex.sf.server.services.dashboard.DashboardSummaryList;
import com.jalvinex.sf.server.services.dashboard.DashboardSummaryRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TaskType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Bean which retrieves dashboard related data and packages it into a data
 * structure which can easily be displayed in the project dashboard
 *
 */
@Dependent
public class DashboardHelperBean {
    /**
     * Property name of the audited status field that marks rollup changes in the status query.
     */
    private static final String ROLLUP_PROPERTY = "statusRollup";
    @Inject
    private Logger smLogger;
    @EJB
    private CoreService coreService;
    @EJB
    private AccessControlService access;
    @EJB
    private AuthenticationService authService;

    /**
     * Returns a list containing minimal information of all projects the
     * current user is a member of. The data in this list is ordered by the
     * activity ranking of the project with the most active projects first.
     * This method should be called once to populate the initial data for the
     * dashboard. The list results should be paged using the
     * populateProjectSummaryData method.
     *
     * @return The list containing minimal information for each valid and
     *         accessible project
     *
     * @throws RBACPermissionDeniedException
     *             is thrown if the current user does not have permission to
     *             execute the underlying API calls used to retrieve the project
     *             summary data.
     */
    public DashboardSummaryList getProjectSummaryData() throws RBACPermissionDeniedException {
        // Get the projects ordered by their activity
        MostActiveProjectList projectList = coreService.listMostActiveProjects();
        // The maximum covers all non-deleted projects, not only the user's. So even the user's
        // busiest project can show less than 100 percent.
        long maxActivity = getMaxProjectActivity();

        // create a dashboard summary row for each entry. Also set the initial
        // activityPercetage and activityRanking.
        DashboardSummaryList<DashboardSummaryRow> summaryList = new DashboardSummaryList();
        // The first four columns are filled here; the rest are filled per page by
        // populateProjectSummaryData.
        summaryList.setColumnNames(new String[] { "projectPath", "projectTitle", "activityPercentage",
                "activityRanking", "taskStartDate", "taskEndDate", "currentStatus", "alertTime", "warningTime",
                "OkTime", "totalEstimatedHours", "totalRequiredHours", "artifactCountPriorityHighest",
                "artifactCountPriorityHigh", "artifactCountPriorityMedium", "artifactCountPriorityLow",
                "artifactCountPriorityLowest", "artifactCountPriorityNone" });

        User currentUser = authService.getCurrentUserPOJO();

        int i = 1;
        for (Object object : projectList) {
            MostActiveProjectRow activeProjectRow = (MostActiveProjectRow) object;

            // A project whose membership cannot be checked for this username is dropped silently,
            // the same as a non-member.
            try {
                ProjectKey projectId = activeProjectRow.getId();
                // Don't track any projects which are not accessible to the user
                if (!coreService.isProjectMember(projectId, currentUser.getUsername())) {
                    continue;
                }
            } catch (InvalidUsernameException e) {
                // skip this project
                continue;
            } catch (NoSuchObjectException e) {
                // skip this project
                continue;
            }

            long projectActivity = activeProjectRow.getActivityCount();

            double activityPercentage = 0;
            if (maxActivity > 0) {
                // Ratio to the busiest project, rounded to a whole percentage. Example: 37 of 120
                // gives 0.3083, stored as 31. When maxActivity is 0, every project stays at 0 and
                // no division happens.
                activityPercentage = (double) projectActivity / maxActivity;
                activityPercentage = Math.round(activityPercentage * 100);
            }

            DashboardSummaryRow summaryRow = new DashboardSummaryRow();
            summaryRow.setProjectId(activeProjectRow.getId());
            summaryRow.setProjectPath(activeProjectRow.getPath());
            summaryRow.setProjectTitle(activeProjectRow.getTitle());
            summaryRow.setActivityPercentage(activityPercentage);
            // The counter only advances for rows that are kept. Ranks stay contiguous from 1 among
            // the user's projects, in the activity order of projectList.
            summaryRow.setActivityRanking(i++);

            summaryList.add(summaryRow);
        }

        return summaryList;
    }

    /**
     * Fills in the status, task and tracker data for the rows on the
     * requested page of the summary list.
     *
     * @param summaryList
     *            the list to be filled in with the dynamic data
     * @param pageNumber
     *            the page of rows in the project list to fill in with this
     *            execution
     * @param pageSize
     *            the number of rows per page
     * @throws RBACPermissionDeniedException
     *             if the user does not have permission to view the data from an
     *             underlying API called
     */
    public void populateProjectSummaryData(DashboardSummaryList summaryList, int pageNumber, int pageSize)
            throws RBACPermissionDeniedException {
        // An empty list returns before any user lookup or query runs.
        if (summaryList.size() == 0) {
            return;
        }

        // Page numbers below 1 are treated as the first page.
        if (pageNumber < 1) {
            pageNumber = 1;
        }

        // Clamp the page to the list bounds. Example: 25 rows with pageSize 10 gives page 3 as 20
        // to 25, and page 4 as 25 to 25, which collects no projects.
        int start = Math.min((pageNumber - 1) * pageSize, summaryList.size());
        int end = Math.min(start + pageSize, summaryList.size());

        List<String> projectIds = new ArrayList<String>();
        // projectPaths is index-aligned with projectIds; both describe only the rows on this page.
        ProjectPath[] projectPaths = new ProjectPath[end - start];
        int i = start;
        for (; i < end; i++) {
            DashboardSummaryRow summaryRowData = (DashboardSummaryRow) summaryList.get(i);

            // Collect the id and path of each project on this page
            projectIds.add(summaryRowData.getProjectId().getGuid());
            projectPaths[i - start] = summaryRowData.getProjectPath();
        }

        User userData = authService.getCurrentUserPOJO();

        // Status data is not guarded like the task and tracker data below; this method declares no
        // permission exception.
        Map<ProjectPath, ProjectStatusInformation> projectStatusData = getProjectTaskStatusData(userData, projectIds);

        Map<ProjectPath, ProjectTaskInformation> projectTaskData;
        try {
            projectTaskData = getProjectTaskData(userData, projectIds, projectPaths);
        } catch (RBACPermissionDeniedException e) {
            projectTaskData = new HashMap<ProjectPath, ProjectTaskInformation>();
        }

        Map<ProjectPath, ProjectTrackerInformation> projectTrackerData;
        try {
            projectTrackerData = getProjectTrackerData(userData, projectIds, projectPaths);
        } catch (RBACPermissionDeniedException e) {
            projectTrackerData = new HashMap<ProjectPath, ProjectTrackerInformation>();
        }

        if (smLogger.isDebugEnabled()) {
            // Counts projects with task data only, which can be fewer than the rows on the page.
            smLogger.debug("Found dashboard project data for " + projectTaskData.size() + " projects");
        }

        // Now that we have the data from all projects, we can populate the rows
        // for the current page
        for (i = start; i < end; i++) {
            DashboardSummaryRow summaryRowData = (DashboardSummaryRow) summaryList.get(i);
            ProjectPath projectPath = summaryRowData.getProjectPath();

            // -- Initialize the status information fields
            ProjectStatusInformation statusInfo = projectStatusData.get(projectPath);
            // Without status information, the row keeps whatever status values it already had.
            if (statusInfo != null) {
                summaryRowData.setCurrentStatus(statusInfo.getProjectStatus());
                summaryRowData.setAlertTime(statusInfo.getStatusTime("Alert"));
                summaryRowData.setWarningTime(statusInfo.getStatusTime("Warning"));
                summaryRowData.setOkTime(statusInfo.getStatusTime("OK"));
            }

            // -- Initialize the task data fields
            int totalEstimatedHours = 0;
            int totalRequiredHours = 0;

            // Lookups work because the maps are keyed by ProjectPath values built from the same
            // path strings.
            ProjectTaskInformation taskData = projectTaskData.get(projectPath);
            if (taskData != null) {
                summaryRowData.setTaskStartDate(taskData.getStartDate());
                summaryRowData.setTaskEndDate(taskData.getEndDate());
                totalEstimatedHours += taskData.getTotalEstimatedHoursForOverrun();
                totalRequiredHours += taskData.getTotalRequiredHoursForOverrun();
            }

            // Totals are always written, so a project without task data shows 0 rather than an
            // earlier value.
            summaryRowData.setTotalEstimatedHours(totalEstimatedHours);
            summaryRowData.setTotalRequiredHours(totalRequiredHours);

            // -- initialize the tracker effort fields
            int totalEstimatedEffort = 0;
            int totalActualEffort = 0;
            int totalRemainingEffort = 0;
            ProjectTrackerInformation trackerInfo = projectTrackerData.get(projectPath);
            if (trackerInfo != null) {
                totalEstimatedEffort += trackerInfo.getTotalEstimatedEffort();
                totalActualEffort += trackerInfo.getTotalActualEffort();
                totalRemainingEffort += trackerInfo.getTotalRemainingEffort();

                // open artifact counts by priority (1 = highest ... 5 = lowest, 0 = none)
                summaryRowData.setArtifactCountPriorityHighest(trackerInfo.getPriorityCount("Open", 1));
                summaryRowData.setArtifactCountPriorityHigh(trackerInfo.getPriorityCount("Open", 2));
                summaryRowData.setArtifactCountPriorityMedium(trackerInfo.getPriorityCount("Open", 3));
                summaryRowData.setArtifactCountPriorityLow(trackerInfo.getPriorityCount("Open", 4));
                summaryRowData.setArtifactCountPriorityLowest(trackerInfo.getPriorityCount("Open", 5));
                summaryRowData.setArtifactCountPriorityNone(trackerInfo.getPriorityCount("Open", 0));
            }

            summaryRowData.setTotalEstimatedEffort(totalEstimatedEffort);
            summaryRowData.setTotalActualEffort(totalActualEffort);
            summaryRowData.setTotalRemainingEffort(totalRemainingEffort);
        }
    }


    /**
     * Returns the maximum value of activity for all of the projects
     *
     * @return the maximum activity_count value for all projects in the system.
     */
    private long getMaxProjectActivity() {
        ProjectActivityFields fields = new ProjectActivityFields();

        Query query = new Query();
        FieldElement projectActivity = query.addMember(fields.activityCount(), "projectActivity");
        FieldElement maxActivity = query.addOperator(Aggregators.MAX, projectActivity, "maxActivity");

        FieldElement projectDeleted = query.addMember(fields.project().deleted(), "projDel");
        // Deleted projects do not count toward the maximum.
        query.addWhere(new EqualityClause(projectDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Typed as BIGINT so the result can be cast to Long below.
        maxActivity.setSqlType(Types.BIGINT);
        query.addSelect(maxActivity);

        List activityList = query.selectSingle(null);
        // With no rows the maximum is 0, which turns off the percentage calculation in
        // getProjectSummaryData.
        if (activityList == null || activityList.size() == 0) {
            return 0;
        }

        return (Long) activityList.get(0);
    }

    /**
     * Retrieve information related to tasks for the specified projects. Use
     * the data from this function to understand the status of project
     * execution and how much time was spent on the project.
     *
     * @param userData
     *            the data of the logged in user viewing the data
     * @param projectIds
     *            the list of projectIds (project GUIDs) to retrieve the data
     *            for
     * @param projectPaths
     *            An array of the project paths. This corresponds to the
     *            projectIds list
     *
     * @return a map from the project-path identifying the projects to the
     *         ProjectTaskInformation object containing the aggregated data for
     *         each project
     *
     * @throws RBACPermissionDeniedException
     *             thrown if the current user does not have permission to view
     *             task data on the projects for which the data is requested
     */
    private Map<ProjectPath, ProjectTaskInformation> getProjectTaskData(User userData, List<String> projectIds,
            ProjectPath[] projectPaths) throws RBACPermissionDeniedException {
        Query query = generateProjectTaskDataQuery(userData, projectIds, projectPaths);

        Map<ProjectPath, ProjectTaskInformation> taskInfoMap = new HashMap<ProjectPath, ProjectTaskInformation>();

        List results = query.selectMultiple(null);
        for (Object result : results) {
            Object[] resultRow = (Object[]) result;

            // There can be several rows per project, one per task status. The first row creates
            // the entry with the project title, and later rows merge into it.
            ProjectPath path = new ProjectPath((String) resultRow[0]);
            ProjectTaskInformation taskInfo = taskInfoMap.get(path);
            if (taskInfo == null) {
                taskInfo = new ProjectTaskInformation(path, (String) resultRow[1]);
                taskInfoMap.put(path, taskInfo);
            }

            Date taskStartDate = (Date) resultRow[2];
            Date taskEndDate = (Date) resultRow[3];

            if (taskStartDate != null) {
                // Keep the earliest start date across rows; null dates never replace a known one.
                if (taskInfo.getStartDate() == null || taskInfo.getStartDate().getTime() > taskStartDate.getTime()) {
                    taskInfo.setStartDate(taskStartDate);
                }
            }

            if (taskEndDate != null) {
                // Keep the latest end date across rows.
                if (taskInfo.getEndDate() == null || taskInfo.getEndDate().getTime() < taskEndDate.getTime()) {
                    taskInfo.setEndDate(taskEndDate);
                }
            }

            // Hours are passed together with the row's task status.
            taskInfo.addTotalEstimatedHours((String) resultRow[6], (Long) resultRow[4]);
            taskInfo.addTotalRequiredHours((String) resultRow[6], (Long) resultRow[5]);
            taskInfo.setStatus((String) resultRow[6]);
        }

        return taskInfoMap;
    }

    /**
     * Retrieve the project status information for the specified projects and
     * summarizes it into the different safe, warning and alert times.
     *
     * @param userData
     *            the user data assosciated with the current logged in user
     * @param projectIds
     *            a list of project guids (project IDs) for which to summarize
     *            the project status information for
     *
     * @return A map correlating the project path with the aggregated status
     *         information data
     */
    private Map<ProjectPath, ProjectStatusInformation> getProjectTaskStatusData(User userData, List<String> projectIds) {

        List infoResults = generateProjectTaskStatusDataQuery(userData, projectIds).execute();

        Map<ProjectPath, Date> lastChangeTimes = new HashMap<ProjectPath, Date>();
        Map<ProjectPath, String> lastStatuses = new HashMap<ProjectPath, String>();
        Map<ProjectPath, ProjectStatusInformation> infoMap = new HashMap<ProjectPath, ProjectStatusInformation>();

        for (Object infoResult : infoResults) {
            GenericDataRow resultRow = (GenericDataRow) infoResult;

            ProjectPath path = new ProjectPath((String) resultRow.get(0));

            // Ensure that the user has permission to view this project
            if (!access.hasGeneralPermission(path, TaskType.CATEGORY_VIEW.VIEW)) {
                continue;
            }

            Date changeDate = (Date) resultRow.get(3);

            ProjectStatusInformation info = infoMap.get(path);

            if (info == null) {
                info = new ProjectStatusInformation(path, (String) resultRow.get(1));
                infoMap.put(path, info);

                // handling for the initialization case
                if (!("create".equals(resultRow.get(8)))) {
                    Date createdOn = (Date) resultRow.get(2);
                    // The first row for a group that is not its create audit means the creation
                    // itself was not returned. The time from group creation to this first rollup
                    // change is then counted under the old status (index 4). Example: created at
                    // 09:00 and changed OK to Warning at 13:00 adds 4 hours to OK.
                    info.addStateTime((String) resultRow.get(4), changeDate.getTime() - createdOn.getTime());
                }
            } else {
                if ("update".equals(resultRow.get(8))) {
                    Date lastChangeDate = lastChangeTimes.get(path);
                    // lastChangeDate is never null here. A non-null info means an earlier row for
                    // the same path already stored its change time. Each update adds the time
                    // since that previous change to the status being left.
                    info.addStateTime((String) resultRow.get(4), changeDate.getTime() - lastChangeDate.getTime());
                }
            }

            // Activity and current status are overwritten on every row, so the last row of the
            // project wins.
            info.setProjectActivity((Long) resultRow.get(6));
            info.setProjectStatus((String) resultRow.get(7));

            lastChangeTimes.put(path, changeDate);
            // The new status becomes the state that the next interval, or the final one up to now,
            // is counted under.
            lastStatuses.put(path, (String) resultRow.get(5));
        }

        // add the time for the latest status to the ProjectStatusObject
        long currentTime = System.currentTimeMillis();
        Set projectPathSet = infoMap.keySet();

        for (Object projectPathKey : projectPathSet) {
            ProjectPath path = (ProjectPath) projectPathKey;
            ProjectStatusInformation info = infoMap.get(path);
            Date lastChangeTime = lastChangeTimes.get(path);

            // add remaining time for the latest status
            info.addStateTime(lastStatuses.get(path), currentTime - lastChangeTime.getTime());
        }

        smLogger.debug("in DHB::getProjectTaskStatusData() complete returning map");
        return infoMap;
    }

    /**
     * Retrieves tracker summary information for all of the projects in the
     * projectIds list. This method returns the artifact effort and priority
     * counts aggregated per project.
     *
     * @param userData
     *            information for the currently logged in user
     * @param projectIds
     *            project GUIDs for which to retrieve the tracker information
     * @param projectPaths
     *            project paths corresponding to the projectIds above
     *
     * @return a map correlating the project path with the aggregated tracker
     *         information data
     *
     * @throws RBACPermissionDeniedException
     *             thrown if the current user does not have permission to view
     *             the artifacts of the projects in the list
     */
    private Map<ProjectPath, ProjectTrackerInformation> getProjectTrackerData(User userData, List<String> projectIds,
            ProjectPath[] projectPaths) throws RBACPermissionDeniedException {

        Query query = generateProjectTrackerDataQuery(userData, projectIds, projectPaths);
        List artifactResults = query.selectMultiple(null);
        Map<ProjectPath, ProjectTrackerInformation> trackerData = new HashMap<ProjectPath, ProjectTrackerInformation>();

        for (Object artifactResult : artifactResults) {
            Object[] resultRow = (Object[]) artifactResult;
            ProjectPath path = new ProjectPath((String) resultRow[0]);
            ProjectTrackerInformation trackerInfo = trackerData.get(path);
            if (trackerInfo == null) {
                trackerInfo = new ProjectTrackerInformation(path, (String) resultRow[1]);
                trackerData.put(path, trackerInfo);
            }

            String statusClass = (String) resultRow[7];

            trackerInfo.addEstimatedEffort((Long) resultRow[2]);
            trackerInfo.addActualEffort((Long) resultRow[3]);
            trackerInfo.addRemainingEffort((Long) resultRow[4]);

            // Counts are kept per status class and priority; the dashboard reads only the "Open"
            // class.
            trackerInfo.addPriorityCount(statusClass, (Integer) resultRow[5], (Long) resultRow[6]);
        }

        return trackerData;
    }

    private static Query generateProjectTrackerDataQuery(User userData, List<String> projectIds,
            ProjectPath[] projectPaths) throws RBACPermissionDeniedException {

        // aggregate artifact effort and counts per project, priority and
        // status class

        ArtifactFields fields = new ArtifactFields();

        Query query = new Query();
        FieldElement projectId = query.addMember(fields.extensionItem().folder().project().id(), "projectId");
        // Only the projects on the current page are queried.
        query.addWhere(new InClause(projectId, projectIds));

        FieldElement artifactDeleted = query.addMember(fields.extensionItem().deleted(), "artDel");
        FieldElement projectDeleted = query.addMember(fields.extensionItem().folder().project().deleted(), "projDel");

        FieldElement estimatedEffort = query.addMember(fields.estimatedEffort(), "estimatedEffort");
        FieldElement actualEffort = query.addMember(fields.actualEffort(), "actualEffort");
        FieldElement remainingEffort = query.addMember(fields.remainingEffort(), "remainingEffort");
        FieldElement artifactId = query.addMember(fields.id(), "artifactId");
        FieldElement projectPath = query.addMember(fields.extensionItem().folder().project().path(), "projectPath");
        FieldElement projectTitle = query.addMember(fields.extensionItem().folder().project().title(), "projectTitle");
        FieldElement metaStatus = query.addMember(fields.status().valueClass(), "metaStatus");
        FieldElement priority = query.addMember(fields.priority(), "priority");

        FieldElement totalEstimatedEffort = query.addOperator(Aggregators.SUM, estimatedEffort, "totalEstimatedEffort");
        FieldElement totalActualEffort = query.addOperator(Aggregators.SUM, actualEffort, "totalActualEffort");
        FieldElement totalRemainingEffort = query.addOperator(Aggregators.SUM, remainingEffort, "totalRemainingEffort");
        FieldElement artifactCount = query.addOperator(Aggregators.COUNT, artifactId, "artifactCount");

        query.addWhere(new EqualityClause(artifactDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(projectDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // BIGINT so the sums and the count can be cast to Long when the rows are read.
        totalActualEffort.setSqlType(Types.BIGINT);
        totalEstimatedEffort.setSqlType(Types.BIGINT);
        totalRemainingEffort.setSqlType(Types.BIGINT);

        artifactCount.setSqlType(Types.BIGINT);

        // getProjectTrackerData reads rows by these positions: 0 path, 1 title, 2 to 4 estimated,
        // actual and remaining effort, 5 priority, 6 artifact count, 7 status class.
        query.addSelect(projectPath);
        query.addSelect(projectTitle);
        query.addSelect(totalEstimatedEffort);
        query.addSelect(totalActualEffort);
        query.addSelect(totalRemainingEffort);
        query.addSelect(priority);
        query.addSelect(artifactCount);
        query.addSelect(metaStatus);

        // Adds the artifact view permission filter for the page's projects. A denial here is
        // turned into an empty map by populateProjectSummaryData.
        ServiceUtil.getAccessControlService().addPermissionCheckToQuery(query, fields, projectPath, projectPaths,
                userData.getUsername(), ArtifactType.CATEGORY_VIEW.VIEW, true);

        return query;
    }


    /**
     * Creates the Query object which can be used to filter the project status
     * data message changes.
     *
     * @param userData
     *            user data for the logged in users
     * @param projectIds
     *            project GUIDs for which to return information
     *
     * @return the created query object
     */
    private static Query generateProjectTaskStatusDataQuery(User userData, List<String> projectIds) {
        AuditChangeFields fields = new AuditChangeFields();
        TaskAppFolderFields groupFields = new TaskAppFolderFields();
        ProjectActivityFields activityFields = new ProjectActivityFields();

        Query query = new Query();
        FieldElement objectId = query.addMember(fields.auditEntry().objectId(), "auditedObjectId");
        FieldElement auditOperation = query.addMember(fields.auditEntry().operation(), "auditOperation");

        FieldElement taskGroupId = query.addMember(groupFields.id(), "taskGroupId");
        FieldElement projectId = query.addMember(groupFields.extensionFolder().project().id(), "projectId");
        FieldElement changedProperty = query.addMember(fields.propertyName(), "changedProperty");
        FieldElement activityProjectId = query.addMember(activityFields.project().id(), "activityProjectId");

        query.addWhere(new InClause(projectId, projectIds));

        FieldElement groupDeleted = query.addMember(groupFields.extensionFolder().deleted(), "taskGroupDel");
        FieldElement projectDeleted = query.addMember(groupFields.extensionFolder().project().deleted(), "projectDel");
        FieldElement projectPath = query.addMember(groupFields.extensionFolder().project().path(), "projectPath");
        FieldElement projectTitle = query.addMember(groupFields.extensionFolder().project().title(), "projectTitle");
        FieldElement oldProjectStatus = query.addMember(fields.oldValue(), "oldProjectStatus");
        FieldElement newProjectStatus = query.addMember(fields.newValue(), "newProjectStatus");
        FieldElement groupCreatedOn = query.addMember(groupFields.extensionFolder().dateCreated(), "groupCreatedOn");
        FieldElement changeTime = query.addMember(fields.auditEntry().dateCreated(), "changeTime");
        FieldElement projectActivity = query.addMember(activityFields.activityCount(), "projectActivity");
        FieldElement projectStatus = query.addMember(groupFields.statusRollup(), "projectStatus");

        // join audits to task groups
        query.addWhere(new JoinClause(objectId, taskGroupId));
        // only select active groups
        query.addWhere(new EqualityClause(groupDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // only active projects
        query.addWhere(new EqualityClause(projectDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // status rollup updates or creations
        WhereElement[] updateAudit = new WhereElement[2];
        updateAudit[0] = new EqualityClause(changedProperty, EqualityClause.EQUALS, ROLLUP_PROPERTY);
        updateAudit[1] = new EqualityClause(auditOperation, EqualityClause.EQUALS, "update");
        // Keeps only rollup updates and creations: (property is statusRollup AND operation is
        // update) OR operation is create. Create rows are not filtered by property.
        query.addWhere(new OrCombiner(new WhereElement[] { new AndCombiner(updateAudit),
                new EqualityClause(auditOperation, EqualityClause.EQUALS, "create") }));
        // Joins the activity count onto each row through the project id.
        query.addWhere(new JoinClause(projectId, activityProjectId));

        projectActivity.setSqlType(Types.BIGINT);

        // The status loop reads GenericDataRow values by these positions: 0 path, 1 title, 2 group
        // creation date, 3 change time, 4 old status, 5 new status, 6 activity, 7 current rollup,
        // 8 operation. Reordering these selects breaks that loop.
        query.addSelect(projectPath);
        query.addSelect(projectTitle);
        query.addSelect(groupCreatedOn);
        query.addSelect(changeTime);
        query.addSelect(oldProjectStatus);
        query.addSelect(newProjectStatus);
        query.addSelect(projectActivity);
        query.addSelect(projectStatus);
        query.addSelect(auditOperation);

        // The status loop depends on this order: rows grouped by project and ascending in change
        // time. Without it, the intervals computed from the previous change would be wrong or
        // negative.
        query.addOrderByColumn(projectPath);
        query.addOrderByColumn(changeTime);

        return query;
    }

    /**
     * Returns a query which can be used to retrieve the data for the current
     * tasks.
     *
     * @param userData
     *            user data related to the logged in user
     * @param projectIds
     *            project GUIDs for which to return the task data
     * @param projectPaths
     *            project paths related to the project IDs
     * @return the generated query for the project data
     *
     * @throws RBACPermissionDeniedException
     *             thrown if the user does not have permission to view any of
     *             the data for the specified project paths
     */
    private static Query generateProjectTaskDataQuery(User userData, List<String> projectIds, ProjectPath[] projectPaths)
            throws RBACPermissionDeniedException {
        TaskFields fields = new TaskFields();

        Query query = new Query();
        FieldElement startDate = query.addMember(fields.startDate(), "startDate");
        FieldElement endDate = query.addMember(fields.endDate(), "endDate");
        FieldElement estimatedHours = query.addMember(fields.estimatedHours(), "estimatedHours");
        FieldElement requiredHours = query.addMember(fields.requiredHours(), "requiredHours");
        FieldElement projectId = query.addMember(fields.extensionItem().folder().project().id(), "projectId");
        query.addWhere(new InClause(projectId, projectIds));
        FieldElement taskDeleted = query.addMember(fields.extensionItem().deleted(), "taskDeleted");
        FieldElement projectDeleted = query.addMember(fields.extensionItem().folder().project().deleted(), "projDel");
        FieldElement projectPath = query.addMember(fields.extensionItem().folder().project().path(), "projectPath");
        FieldElement projectTitle = query.addMember(fields.extensionItem().folder().project().title(), "projectTitle");
        FieldElement taskStatus = query.addMember(fields.status(), "taskStatus");

        FieldElement minStartDate = query.addOperator(Aggregators.MIN, startDate, "minStartDate");
        FieldElement maxEndDate = query.addOperator(Aggregators.MAX, endDate, "maxEndDate");
        FieldElement totalEstimatedHours = query.addOperator(Aggregators.SUM, estimatedHours, "totalEstimatedHours");
        FieldElement totalRequiredHours = query.addOperator(Aggregators.SUM, requiredHours, "totalRequiredHours");

        query.addWhere(new EqualityClause(projectDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(taskDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // BIGINT so the sums can be cast to Long when the rows are read.
        totalRequiredHours.setSqlType(Types.BIGINT);
        totalEstimatedHours.setSqlType(Types.BIGINT);

        // getProjectTaskData reads rows by these positions: 0 path, 1 title, 2 min start, 3 max
        // end, 4 estimated hours, 5 required hours, 6 task status.
        query.addSelect(projectPath);
        query.addSelect(projectTitle);
        query.addSelect(minStartDate);
        query.addSelect(maxEndDate);
        query.addSelect(totalEstimatedHours);
        query.addSelect(totalRequiredHours);
        query.addSelect(taskStatus);

        // Adds the task view permission filter for the page's projects. This call is where
        // RBACPermissionDeniedException can come from.
        ServiceUtil.getAccessControlService().addPermissionCheckToQuery(query, fields, projectPath, projectPaths,
                userData.getUsername(), TaskType.CATEGORY_VIEW.VIEW, true);

        return query;
    }
}
