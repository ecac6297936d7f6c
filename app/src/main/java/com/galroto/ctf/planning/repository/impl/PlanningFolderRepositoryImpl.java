/*
 * Reads and writes planning folder entities through JPA and turns aggregate query rows into
 * summary objects for one folder, a whole project, or the children of a folder. Lookups run named
 * queries and return their results directly. Each summary method calls private helpers in a fixed
 * order, and each helper reads rows by column position. Helpers write into a shared
 * PlanningFolderSummaryData or a map keyed by folder id or path, extending entries that earlier
 * helpers created. The release burndown and child summaries assemble native SQL at run time; the
 * child summaries use a path-prefix expression chosen per database type.
 */
package com.galroto.ctf.planning.repository.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.chart.ReleaseBurndownSummary;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.dataobject.planning.SummaryEffortsByPriorityData;
import com.galroto.ctf.planning.model.PlanningFolder;
import com.galroto.ctf.planning.model.PlanningFolderType;
import com.galroto.ctf.planning.repository.PlanningFolderRepository;
import com.google.common.collect.Lists;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.apps.planning.PlanningFolderSummaryTreeNode;
import com.jalvinex.sf.server.common.DataSource;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.planning.PlanningConstants;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Dependent-scoped CDI bean: each injection point receives its own instance, and every query goes
 * through the EntityManager returned by the inherited getEntityManager.
 */
@Dependent
public class PlanningFolderRepositoryImpl extends BaseRepositoryImpl<PlanningFolder> implements PlanningFolderRepository {

    /**
     * Passes the entity class to the generic base repository.
     */
    public PlanningFolderRepositoryImpl() {
        super(PlanningFolder.class);
    }

    @Override
    public Collection<PlanningFolder> findPlanningFolderByUnitId(String trackerUnitId) {
        // Returns every folder the named query matches for the tracker unit; as with any JPA
        // result list, no match gives an empty list rather than null.
        TypedQuery<PlanningFolder> query = getEntityManager().createNamedQuery("PlanningFolder.findPlanningFolderByUnitId", PlanningFolder.class);
        query.setParameter("trackerUnitId", trackerUnitId);
        return query.getResultList();
    }

    @Override
    public PlanningFolder findByPath(String projectPath, String folderPath) {
        TypedQuery<PlanningFolder> query = getEntityManager()
                .createNamedQuery("PlanningFolder.findByPath", PlanningFolder.class);

        query.setParameter("projectPath", projectPath);
        query.setParameter("folderPath", folderPath);
        // getSingleResult throws NoResultException when no folder matches the project and folder
        // path pair, and NonUniqueResultException when several do, so callers must expect
        // exceptions rather than null.
        return query.getSingleResult();
    }

    @Override
    public long findPlanningFolderVelocity(String planningFolderId) {

        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.findPlanningFolderVelocity");

        query.setParameter("pfId", planningFolderId);
        // The result is cast to Number because JPA providers may return Long, BigInteger or
        // BigDecimal for numeric columns. A null result becomes 0, and a BigDecimal of 21 becomes
        // 21L.
        Number velocityPoints = (Number) query.getSingleResult();
        return velocityPoints == null ? 0L : velocityPoints.longValue();
    }

    @Override
    public PlanningFolder create(FolderPath parentFolderPath, String name, String title,
                                 String description, Date startDate, Date endDate,
                                 FieldValueKey status, int capacity, int pointsCapacity,
                                 TrackerUnitKey trackerUnitKey, String burndownViewMode,
                                 PlanningFolderType planningFolderType) {
        // Builds the entity in memory and assigns its id before handing it on, so the returned
        // object already carries the generated GUID.
        PlanningFolder planningFolder = new PlanningFolder();

        planningFolder.setId(TfKeyGenerator
                .generateOldWay(PlanningFolderKey.class).getGuid());
        planningFolder.setStartDate(startDate);
        planningFolder.setEndDate(endDate);
        planningFolder.setCapacity(capacity);
        planningFolder.setPointsCapacity(pointsCapacity);
        // A null view mode falls back to the string form of the EFFORT constant; any other value
        // is stored as given.
        planningFolder.setBurndownViewMode(burndownViewMode == null ?
                PlanningConstants.BurndownViewMode.EFFORT.toString() : burndownViewMode);
        // The tracker unit is optional; with a null key the tracker unit id is simply not set.
        if (trackerUnitKey != null) {
            planningFolder.setTrackerUnitId(trackerUnitKey.getGuid());
        }
        planningFolder.setPlanningFolderType(planningFolderType);

        // Hands the fully populated entity to the base class create, then returns the same
        // instance.
        super.create(planningFolder);

        return planningFolder;
    }

    @Override
    public List<PlanningFolder> findActivePlanningFoldersByIds(String projectId,
                                                               List<String> pfIds) {
        // Narrows the given folder ids to those the named query treats as active within the
        // project; the id list is bound as one collection parameter.
        TypedQuery<PlanningFolder> query = getEntityManager()
                .createNamedQuery("PlanningFolder.findActiveFoldersById", PlanningFolder.class);
        query.setParameter("projectId", projectId);
        query.setParameter("pfIds", pfIds);

        return query.getResultList();
    }

    @Override
    public ReleaseBurndownSummary getReleaseBurndownData(String planningFolderId) {
        // Builds release burndown points in two steps. First, a named query lists the child
        // iterations of the release, with id, title and start date as a string in columns 0 to 2.
        // Then one native union query returns, per iteration, the release's total story points
        // from its latest snapshot taken on or before that iteration's start date.
        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.releaseBurndownIterations");

        query.setParameter("parentPfId", planningFolderId);

        ReleaseBurndownSummary summary = new ReleaseBurndownSummary();

        List<Object[]> iterationsList = query.getResultList();
        // The native query is only built when there is at least one iteration. With none, the
        // builder would hold no " union " to replace, lastIndexOf would return -1 and
        // StringBuilder.replace would throw, so an empty summary is returned instead.
        if (iterationsList != null && !iterationsList.isEmpty()) {
            Query pointsCountQuery = getEntityManager()
                    .createNativeQuery(prepareReleaseBurndownCountsQuery(iterationsList));
            // Every union branch refers to :parentPfId, and binding the named parameter once
            // covers all of its occurrences.
            pointsCountQuery.setParameter("parentPfId", planningFolderId);
            List<Object[]> pointsResultsList = pointsCountQuery.getResultList();

            // Output follows the order of the iteration query, not of the points rows. Each
            // iteration is matched to its points row by comparing its id with column 1, the id
            // literal every branch selects. An iteration with no points row, for example because
            // the release has no snapshot on or before its start, adds no entry.
            for (Object[] iteration : iterationsList) {

                String iterationId = (String) iteration[0];
                String title = (String) iteration[1];
                String startDate = (String) iteration[2];
                for (Object[] pointsCountRow : pointsResultsList) {
                    if (iterationId.equals(pointsCountRow[1])) {
                        // Column 0 holds the summed points, narrowed with intValue; the break
                        // stops at the first matching row, so each iteration adds at most one
                        // entry.
                        summary.addSummaryData(title, startDate, ((Number) pointsCountRow[0]).intValue());
                        break;
                    }

                }
            }
        }
        return summary;
    }

    /**
     * Produces one select per iteration, each returning the sum of story points over priorities 0
     * to 5 plus the iteration id as a literal column. The inner select picks the parent folder's
     * latest snapshot date whose calendar day is on or before the iteration's start day. The
     * to_char/to_date round trip drops the time of day, so a snapshot taken later on the start day
     * still counts.
     */
    private String prepareReleaseBurndownCountsQuery(List<Object[]> iterationsList) {
        String queryTemplate = " select story_points_priority_0 + story_points_priority_1 +" +
                " story_points_priority_2 + story_points_priority_3 + " +
                " story_points_priority_4 + story_points_priority_5 as points," +
                " 'iterationPfId' as iterationId" +
                "  from   pf_stats_snapshots " +
                " where  planning_folder_id = :parentPfId and" +
                " snapshot_date = (select max(s.snapshot_date)" +
                "                  from   pf_stats_snapshots s" +
                "                         inner join planning_folder parent_pf" +
                "                         on parent_pf.id = s.planning_folder_id" +
                "                         inner join folder child_f" +
                "                         on child_f.parent_folder_id = parent_pf.id" +
                "                         inner join planning_folder child_pf" +
                "                         on child_pf.id = child_f.id" +
                "                  where  s.planning_folder_id = :parentPfId and" +
                "                         child_pf.id = 'iterationPfId' and" +
                "                         to_date(to_char(s.snapshot_date, 'YYYY-MM-DD'), 'YYYY-MM-DD') <= " +
                "                         to_date(to_char(child_pf.start_date, 'YYYY-MM-DD'), 'YYYY-MM-DD')" +
                "                  group by child_pf.id) ";

        StringBuilder queryBuilder = new StringBuilder("");

        // The token iterationPfId appears twice in the template, as the selected literal and in
        // the child folder filter, and both are replaced with the real id. For iterations A and B
        // the builder holds "<branch A> union <branch B> union " before the last union is swapped
        // for the ordering clause.
        for (Object[] iteration : iterationsList) {
            String iterationId = (String) iteration[0];
            queryBuilder.append(queryTemplate.replaceAll("iterationPfId", iterationId))
                    .append(" union ");
        }

        // the trailing union gives way to the ordering clause
        queryBuilder.replace(queryBuilder.lastIndexOf(" union "), queryBuilder.length() - 1, " order by iterationId ");

        // The text still contains :parentPfId, which the caller binds.
        return queryBuilder.toString();
    }

    @Override
    public List<Object[]> artifactMoved(String artifactId) {
        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.findByArtifactMovedFromPlannedIteration");

        query.setParameter("artifactId", artifactId);

        return query.getResultList();
    }

    @Override
    public List<String> getChildIterationIds(String parentPlanningFolderId) {
        // The raw result list is returned as List<String> through an unchecked conversion, so its
        // elements are whatever the named query selects.
        Query query = getEntityManager().createNamedQuery("PlanningFolder.findChildIterationIds");

        query.setParameter("parentPfId", parentPlanningFolderId);

        return query.getResultList();
    }

    @Override
    public PlanningFolderSummaryData getPlanningFolderSummaryCounts(String projectId,
                                                                    String planningFolderPath) {
        // Fills one summary object from two queries. Rows of the first carry, in order, the
        // artifact count, status class, estimated, remaining and actual effort, and points. Each
        // row sets either the open or the closed group of fields, so a later row for the same
        // class overwrites an earlier one. Fields with no matching row keep the
        // PlanningFolderSummaryData defaults.
        List<Object[]> counts = getSummaryAndStatusCounts(projectId, planningFolderPath);
        PlanningFolderSummaryData statsData = new PlanningFolderSummaryData();

        for (Object[] rowData : counts) {
            Number statusCount = (Number) rowData[0];
            String statusClass = (String) rowData[1];
            Number estimatedEffortCounts = (Number) rowData[2];
            Number remainingEffortCounts = (Number) rowData[3];
            Number actualEffortCounts = (Number) rowData[4];
            Number pointsCounts = (Number) rowData[5];

            //currently we have only two status_class
            if ("Open".equals(statusClass)) {
                // intValue narrows each Number, so a sum beyond the int range would wrap rather
                // than fail.
                statsData.setOpenEstimatedEffort(estimatedEffortCounts.intValue());
                statsData.setOpenActualEffort(actualEffortCounts.intValue());
                statsData.setOpenRemainingEffort(remainingEffortCounts.intValue());
                statsData.setOpenPoints(pointsCounts.intValue());
                statsData.setTotalOpen(statusCount.intValue());
            } else if ("Close".equals(statusClass)) {
                statsData.setClosedEstimatedEffort(estimatedEffortCounts.intValue());
                statsData.setClosedActualEffort(actualEffortCounts.intValue());
                statsData.setClosedRemainingEffort(remainingEffortCounts.intValue());
                statsData.setClosedPoints(pointsCounts.intValue());
                statsData.setTotalClosed(statusCount.intValue());
            } else {
                // Any class other than Open or Close aborts the whole summary rather than being
                // skipped.
                throw new SfSystemException("Found unknown status class: " + statusClass);
            }
        }

        // Priority rows are (count, priority). Each priority from 0 to 5 sets its own open
        // counter, priorities with no open artifacts keep their default, and any other value
        // throws.
        List<Object[]> openByPrioCounts = getOpenByPriorityCounts(projectId, planningFolderPath);
        for (Object[] rowData : openByPrioCounts) {
            Number count = (Number) rowData[0];
            Number priority = (Number) rowData[1];

            switch (priority.intValue()) {
                case 0:
                    statsData.setOpenPriority0(count.intValue());
                    break;
                case 1:
                    statsData.setOpenPriority1(count.intValue());
                    break;
                case 2:
                    statsData.setOpenPriority2(count.intValue());
                    break;
                case 3:
                    statsData.setOpenPriority3(count.intValue());
                    break;
                case 4:
                    statsData.setOpenPriority4(count.intValue());
                    break;
                case 5:
                    statsData.setOpenPriority5(count.intValue());
                    break;
                default:
                    throw new SfSystemException("Unknown priority: " + priority);
            }
        }

        return statsData;
    }


    /**
     * The three private query helpers differ only in the named query. Each binds the project id,
     * the exact folder path, and the path followed by ".%".
     */
    private List<Object[]> getSummaryAndStatusCounts(String projectId,
                                                     String planningFolderPath) {
        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.summaryAndStatusCounts");

        query.setParameter("projectId", projectId);
        query.setParameter("pfPath", planningFolderPath);
        // The value has the form of a LIKE pattern. For "p.rel" it is "p.rel.%", which would match
        // "p.rel.it1" and deeper paths but neither "p.rel" itself nor "p.rel2"; the exact path is
        // therefore passed as well.
        query.setParameter("likePfPath", planningFolderPath + ".%");
        return query.getResultList();
    }

    private List<Object[]> getOpenByPriorityCounts(String projectId,
                                                   String planningFolderPath) {
        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.summaryOpenByPriority");

        query.setParameter("projectId", projectId);
        query.setParameter("pfPath", planningFolderPath);
        query.setParameter("likePfPath", planningFolderPath + ".%");

        return query.getResultList();
    }

    /**
     * Rows carry the priority first, then estimated, remaining and actual effort, and points,
     * unlike the status rows, which start with the count.
     */
    private List<Object[]> getPriorityBasedEffortsAndPoints(String projectId,
                                                            String planningFolderPath) {
        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.summaryEffortsAndPointsByPriority");

        query.setParameter("projectId", projectId);
        query.setParameter("pfPath", planningFolderPath);
        query.setParameter("likePfPath", planningFolderPath + ".%");

        return query.getResultList();
    }

    @Override
    public PlanningFolderSummaryData getPlanningFolderSummaryPriorityBasedCounts(
            String projectId, String planningFolderPath) {
        // Starts from the full status and open-priority counts, then attaches a per-priority
        // breakdown of efforts and points, so this method runs three queries in total.
        PlanningFolderSummaryData statsData = getPlanningFolderSummaryCounts(projectId,
                planningFolderPath);

        List<Object[]> counts = getPriorityBasedEffortsAndPoints(projectId, planningFolderPath);
        SummaryEffortsByPriorityData priorityBasedEffortsData =
                new SummaryEffortsByPriorityData();
        // The helper sets the breakdown on statsData itself, so the returned object already
        // includes it.
        setPrioBasedEffortCountsForSoap(counts, statsData, priorityBasedEffortsData);
        return statsData;
    }

    private void setPrioBasedEffortCountsForSoap(List<Object[]> counts,
                                                 PlanningFolderSummaryData statsData, SummaryEffortsByPriorityData priorityBasedEffortsData) {
        // Each priority from 0 to 5 fills the four values of its own slot. Any other priority
        // throws, and a priority missing from the rows leaves its slot at the defaults.
        for (Object[] count : counts) {
            Number priority = (Number) count[0];
            Number estimatedEffort = (Number) count[1];
            Number remainingEffort = (Number) count[2];
            Number actualEffort = (Number) count[3];
            Number points = (Number) count[4];

            switch (priority.intValue()) {
                case 0:
                    priorityBasedEffortsData.setEstimatedPriority0(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority0(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority0(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority0(points.intValue());
                    break;
                case 1:
                    priorityBasedEffortsData.setEstimatedPriority1(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority1(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority1(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority1(points.intValue());
                    break;
                case 2:
                    priorityBasedEffortsData.setEstimatedPriority2(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority2(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority2(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority2(points.intValue());
                    break;
                case 3:
                    priorityBasedEffortsData.setEstimatedPriority3(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority3(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority3(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority3(points.intValue());
                    break;
                case 4:
                    priorityBasedEffortsData.setEstimatedPriority4(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority4(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority4(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority4(points.intValue());
                    break;
                case 5:
                    priorityBasedEffortsData.setEstimatedPriority5(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority5(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority5(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority5(points.intValue());
                    break;
                default:
                    throw new SfSystemException("Unknown priority: " + priority);
            }
        }

        // The breakdown is attached after the loop even when the query returned no rows, so
        // callers of the priority-based summary receive a non-null breakdown.
        statsData.setPriorityBasedEffortsData(priorityBasedEffortsData);
    }

    @Override
    public List<PlanningFolderSummaryData> getPlanningFolderSummaryForProject(
            String projectId, Date snapshotDate) {
        // The LinkedHashMap's insertion order decides the order of the returned list: folders
        // appear in the order their id is first seen across the status, priority, effort and
        // empty-folder steps.
        Map<String, PlanningFolderSummaryData> pfToStatsData
                = new LinkedHashMap<String, PlanningFolderSummaryData>();
        // Each of the three aggregate helpers creates a map entry on first sight of a folder id
        // and merges into it afterwards, so a folder with only open-priority rows or only effort
        // rows still gets an entry.
        getSummaryForProject(projectId, pfToStatsData);

        getOpenByPrioForProject(projectId, pfToStatsData);
        getPrioBasedEffortsForProject(projectId, pfToStatsData);
        // Runs last, so it adds only folders that none of the aggregate queries returned; those
        // entries end up at the tail of the list.
        populateEmptyPfSummary(projectId, pfToStatsData, snapshotDate);

        return new ArrayList<>(pfToStatsData.values());

    }

    /**
     * Rows carry folder id, path, artifact count, status class, estimated, remaining and actual
     * effort, and points. A folder can appear in one row per status class, and those rows fill the
     * same map entry.
     */
    private Map<String, PlanningFolderSummaryData> getSummaryForProject(
            String projectId, Map<String, PlanningFolderSummaryData> pfToStatsData) {
        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.summaryAndStatusCountsByProject");

        query.setParameter("projectId", projectId);

        List<Object[]> summaryCounts = query.getResultList();

        for (Object[] summaryCount : summaryCounts) {
            String pfId = (String) summaryCount[0];
            String pfPath;
            // Get-or-create on the folder id: an id seen before reuses its entry, so open and
            // closed values accumulate on one object.
            if (pfToStatsData.get(pfId) == null) {
                PlanningFolderSummaryData statsDataInMap = new PlanningFolderSummaryData();
                pfToStatsData.put(pfId, statsDataInMap);
            }

            pfPath = (String) summaryCount[1];
            Number statusCount = (Number) summaryCount[2];
            String statusClass = (String) summaryCount[3];
            Number estimatedEffortCounts = (Number) summaryCount[4];
            Number remainingEffortCounts = (Number) summaryCount[5];
            Number actualEffortCounts = (Number) summaryCount[6];
            Number pointsCounts = (Number) summaryCount[7];

            PlanningFolderSummaryData statsData = pfToStatsData.get(pfId);
            statsData.setPlanningFolderPath(pfPath);
            statsData.setId(pfId);

            if ("Open".equals(statusClass)) {
                statsData.setOpenEstimatedEffort(estimatedEffortCounts.intValue());
                statsData.setOpenActualEffort(actualEffortCounts.intValue());
                statsData.setOpenRemainingEffort(remainingEffortCounts.intValue());
                statsData.setOpenPoints(pointsCounts.intValue());
                statsData.setTotalOpen(statusCount.intValue());
            } else if ("Close".equals(statusClass)) {
                statsData.setClosedEstimatedEffort(estimatedEffortCounts.intValue());
                statsData.setClosedActualEffort(actualEffortCounts.intValue());
                statsData.setClosedRemainingEffort(remainingEffortCounts.intValue());
                statsData.setClosedPoints(pointsCounts.intValue());
                statsData.setTotalClosed(statusCount.intValue());

            } else {
                // As in the single-folder summary, an unknown status class aborts the whole
                // project summary.
                throw new SfSystemException("Found unknown status class: " + statusClass);
            }
        }
        return pfToStatsData;
    }

    /**
     * Rows are (folder id, path, open count, priority). Id and path are written again for every
     * row, which also completes entries this helper creates.
     */
    private Map<String, PlanningFolderSummaryData> getOpenByPrioForProject
            (String projectId, Map<String, PlanningFolderSummaryData> pfToStatsData) {
        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.summaryOpenByPriorityByProject");

        query.setParameter("projectId", projectId);
        List<Object[]> openByPrioCounts = query.getResultList();

        for (Object[] rowData : openByPrioCounts) {
            String pfId = (String) rowData[0];
            String pfPath = (String) rowData[1];
            Number count = (Number) rowData[2];
            Number priority = (Number) rowData[3];
            if (pfToStatsData.get(pfId) == null) {
                PlanningFolderSummaryData statsDataInMap = new PlanningFolderSummaryData();
                pfToStatsData.put(pfId, statsDataInMap);
            }

            PlanningFolderSummaryData statsData = pfToStatsData.get(pfId);
            statsData.setPlanningFolderPath(pfPath);
            statsData.setId(pfId);

            // One counter per priority from 0 to 5; a second row with the same folder and priority
            // would overwrite the first.
            switch (priority.intValue()) {
                case 0:
                    statsData.setOpenPriority0(count.intValue());
                    break;
                case 1:
                    statsData.setOpenPriority1(count.intValue());
                    break;
                case 2:
                    statsData.setOpenPriority2(count.intValue());
                    break;
                case 3:
                    statsData.setOpenPriority3(count.intValue());
                    break;
                case 4:
                    statsData.setOpenPriority4(count.intValue());
                    break;
                case 5:
                    statsData.setOpenPriority5(count.intValue());
                    break;
                default:
                    throw new SfSystemException("Unknown priority: " + priority);
            }
        }
        return pfToStatsData;
    }


    private Map<String, PlanningFolderSummaryData> getPrioBasedEffortsForProject
            (String projectId, Map<String, PlanningFolderSummaryData> pfToStatsData) {
        // Rows are (folder id, path, priority, estimated, remaining and actual effort, points),
        // one per folder and priority.
        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.summaryEffortsAndPointsByPriorityAndProject");
        query.setParameter("projectId", projectId);

        List<Object[]> summaryByPriorityCounts = query.getResultList();
        for (Object[] summaryCount : summaryByPriorityCounts) {
            String pfId = (String) summaryCount[0];
            String pfPath = (String) summaryCount[1];
            Number priority = (Number) summaryCount[2];
            Number estimatedEffort = (Number) summaryCount[3];
            Number remainingEffort = (Number) summaryCount[4];
            Number actualEffort = (Number) summaryCount[5];
            Number points = (Number) summaryCount[6];

            if (pfToStatsData.get(pfId) == null) {
                PlanningFolderSummaryData statsDataInMap = new PlanningFolderSummaryData();
                pfToStatsData.put(pfId, statsDataInMap);
            }

            PlanningFolderSummaryData statsData = pfToStatsData.get(pfId);
            statsData.setId(pfId);

            SummaryEffortsByPriorityData priorityBasedEffortsData =
                    statsData.getPriorityBasedEffortsData();

            // An existing breakdown is reused, so rows for different priorities of one folder land
            // in the same object; a new one is created only for the first such row of a folder.
            if (priorityBasedEffortsData == null) {
                priorityBasedEffortsData =
                        new SummaryEffortsByPriorityData();
            }

            // Writing the breakdown back is needed for a freshly created object and changes
            // nothing for an existing one.
            statsData.setPriorityBasedEffortsData(priorityBasedEffortsData);

            switch (priority.intValue()) {
                case 0:
                    priorityBasedEffortsData.setEstimatedPriority0(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority0(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority0(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority0(points.intValue());
                    break;
                case 1:
                    priorityBasedEffortsData.setEstimatedPriority1(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority1(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority1(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority1(points.intValue());
                    break;
                case 2:
                    priorityBasedEffortsData.setEstimatedPriority2(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority2(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority2(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority2(points.intValue());
                    break;
                case 3:
                    priorityBasedEffortsData.setEstimatedPriority3(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority3(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority3(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority3(points.intValue());
                    break;
                case 4:
                    priorityBasedEffortsData.setEstimatedPriority4(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority4(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority4(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority4(points.intValue());
                    break;
                case 5:
                    priorityBasedEffortsData.setEstimatedPriority5(estimatedEffort.intValue());
                    priorityBasedEffortsData.setActualPriority5(actualEffort.intValue());
                    priorityBasedEffortsData.setRemainingPriority5(remainingEffort.intValue());
                    priorityBasedEffortsData.setStoryPointsPriority5(points.intValue());
                    break;
                default:
                    throw new SfSystemException("Unknown priority: " + priority);
            }
        }
        return pfToStatsData;
    }

    @Override
    public List<Object[]> findNewPfToSnapshot(Date previousDate,
                                               Date snapshotDate, String projectId) {
        // Binds the two ends of the snapshot window and the project. The rows carry the folder id
        // in column 0 and the path in column 1, the layout populateEmptyPfSummary reads.
        Query query = getEntityManager()
                .createNamedQuery("PlanningFolder.findNewPfToSnapshot");

        query.setParameter("previousDate", previousDate);
        query.setParameter("snapshotDate", snapshotDate);
        query.setParameter("projectId", projectId);

        return query.getResultList();
    }

    private void populateEmptyPfSummary(String projectId,
                                        Map<String, PlanningFolderSummaryData> pfToStatsData,
                                        Date snapshotDate) {
        // The window runs from whatever DateUtil.getPreviousDate returns for snapshotDate up to
        // snapshotDate itself.
        List<Object[]> emptyPfs = findNewPfToSnapshot(DateUtil.getPreviousDate(snapshotDate),
                snapshotDate, projectId);

        // keySet is a live view of the map, so an id added earlier in the loop below counts as
        // present; a folder listed twice is therefore added once.
        Set<String> pfIdsFromMap = pfToStatsData.keySet();

        emptyPfs.forEach(emptyRow -> {
                    String pfId = (String) emptyRow[0];
                    String pfPath = (String) emptyRow[1];
                    if (!pfIdsFromMap.contains(pfId)) {
                        // Folders that none of the aggregate queries returned still get an entry
                        // with id, path and an empty breakdown object, so consumers can read the
                        // breakdown without a null check.
                        PlanningFolderSummaryData emptyStats = new PlanningFolderSummaryData();
                        emptyStats.setId(pfId);
                        emptyStats.setPlanningFolderPath(pfPath);
                        emptyStats.setPriorityBasedEffortsData(
                                new SummaryEffortsByPriorityData()
                        );
                        pfToStatsData.put(pfId, emptyStats);
                    }

                }
        );

    }

    /**
     * Creates one tree node per row of the named query for folders under the given parent path and
     * keys it by folder path. The effort, priority and parent-flag steps of getChildPfSummary use
     * that key to find the node. Columns 0 to 3 are id, project path, folder path and title;
     * columns 5 and 6 are folder type and status class; column 4 is not read.
     */
    private void getPfList(String projectId, String planningFolderPath,
                           Map<String, PlanningFolderSummaryTreeNode> pfPathToSummaryData) {

        Query query = getEntityManager().createNamedQuery("PlanningFolder.getPfList");
        query.setParameter("parentPfPath", planningFolderPath);
        query.setParameter("projectId", projectId);
        List<Object[]> pfDetailsQueryRows = query.getResultList();

        for (Object[] rows : pfDetailsQueryRows) {


            PlanningFolderSummaryData pfs = new PlanningFolderSummaryData();
            pfs.setId((String) rows[0]);
            pfs.setProjectPath((String) rows[1]);
            pfs.setPlanningFolderPath((String) rows[2]);
            pfs.setTitle((String) rows[3]);
            pfs.setPlanningFolderType((String) rows[5]);
            pfs.setStatusClass((String) rows[6]);

            PlanningFolderSummaryTreeNode treeNode = new PlanningFolderSummaryTreeNode(pfs);
            treeNode.setPlanningFolderTypeName(pfs.getPlanningFolderType());
            // A repeated path replaces the earlier node, while the LinkedHashMap keeps the key at
            // its original position.
            pfPathToSummaryData.put(pfs.getPlanningFolderPath(), treeNode);
        }


    }

    // doubles single quotes so the value can sit inside a SQL string literal
    private static String escapeSqlLiteral(String value) {
        // For "it's" the result is "it''s"; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Fills effort, point and status totals on the nodes built by getPfList. It runs two native
     * queries that group artifacts by their folder's path cut back to one level below
     * planningFolderPath, so work in deeper folders rolls up into the direct child that contains
     * it.
     */
    private void getChildPfEffortsSummary(String projectId,
                                          String planningFolderPath,
                                          Map<String, PlanningFolderSummaryTreeNode> pfPathToSummaryData) {
        String dbType = DataSource.getDatabaseType();
        String escapedPath = escapeSqlLiteral(planningFolderPath);
        // SUBSTRING_PATH_REGEX is a token replaced below by a database-specific expression. Each
        // effort counts as 0 when its tracker disables that effort field or the artifact autosums,
        // and this query has no status filter.
        String queryTemplate = "select " +
                "SUBSTRING_PATH_REGEX AS planningFolderPath, " +
                "        sum ( " +
                "             case when t.estimated_effort_disabled = '1' or a.autosumming = '1'  " +
                "            then 0 " +
                "            else a.estimated_effort " +
                "            end " +
                "            ) as estimated_effort, " +
                "         sum ( " +
                "             case when t.remaining_effort_disabled = '1' or a.autosumming = '1'  " +
                "            then 0 " +
                "            else a.remaining_effort " +
                "            end " +
                "            ) as remaining_effort, " +
                "         sum ( " +
                "             case when t.actual_effort_disabled = '1' or a.autosumming = '1'  " +
                "            then 0 " +
                "            else a.actual_effort " +
                "            end " +
                "            ) as actual_effort " +
                " from artifact a, " +
                "        item i, " +
                "       planning_folder pf, " +
                "      tracker t, " +
                "      folder f  " +
                "  where i.id = a.id " +
                "        and i.is_deleted <> '1' " +
                "          " +
                "        and pf.id = i.planning_folder_id " +
                "        and i.folder_id = t.id " +
                "        and f.id = pf.id and f.is_deleted <> '1' " +
                "        and f.project_id = :projectId " +
                "      AND SUBSTRING_PATH_REGEX IS NOT NULL group by  SUBSTRING_PATH_REGEX";

        StringBuilder sb = new StringBuilder("");


        // Both branches apply the pattern ((path\.)[^\.]+)? to f.path. For planningFolderPath
        // "p.rel" and f.path "p.rel.it1.s1" the result is "p.rel.it1". Paths outside that subtree
        // yield null and are removed by the IS NOT NULL condition. Four backslashes in the source
        // become two in the Java string and one in the SQL, because replaceAll also treats
        // backslashes in its replacement as escapes.
        if ("Oracle".equals(dbType)) {
            sb.append(queryTemplate.replaceAll("SUBSTRING_PATH_REGEX",
                    "regexp_substr(f.path, '((" + escapedPath + "\\\\.)[^\\\\.]+)?')"));

        } else if ("PostgreSQL".equals(dbType)) {
            sb.append(queryTemplate.replaceAll("SUBSTRING_PATH_REGEX",
                    "substring(f.path from '((" + escapedPath + "\\\\.)[^\\\\.]+)?')"));
        } else {
            // Any other database type stops with an exception before a query runs.
            throw new SfSystemException("Unknown DB type");
        }


        // Only :projectId is a bound parameter; the path is part of the SQL text itself.
        Query query = getEntityManager().createNativeQuery(sb.toString());
        query.setParameter("projectId", projectId);
        List<Object[]> effortsRows = query.getResultList();

        for (Object[] rows : effortsRows) {
            // Each result's prefix path is looked up in the map filled by getPfList, and a node
            // whose summary row is null is skipped.
            PlanningFolderSummaryData pfs =
                    pfPathToSummaryData.get(
                            (String) rows[0]
                    ).getSummaryRow() != null ?
                            pfPathToSummaryData.get(
                                    (String) rows[0]
                            ).getSummaryRow() : null;
            Number estimatedEffortCounts = (Number) rows[1];
            Number remainingEffortCounts = (Number) rows[2];
            Number actualEffortCounts = (Number) rows[3];

            if (pfs != null) {
                pfs.setOpenEstimatedEffort(estimatedEffortCounts.intValue());
                pfs.setOpenActualEffort(actualEffortCounts.intValue());
                pfs.setOpenRemainingEffort(remainingEffortCounts.intValue());

            }
        }

        // The second query adds the status value class to the grouping, giving one row per child
        // prefix and class with the artifact count and the points sum. Points count as 0 when the
        // tracker disables points or the artifact autosums them.
        queryTemplate = "select SUBSTRING_PATH_REGEX AS planningFolderPath, " +
                "  fv.value_class, count(1) as count, " +
                "  sum ( " +
                "    case when t.points_disabled = '1' or a.autosumming_points = '1'  " +
                "         then 0 " +
                "         else a.points  " +
                "    end " +
                "   ) as points from artifact a, " +
                "              item i, " +
                "             planning_folder pf, " +
                "            field_value fv, " +
                "           tracker t, " +
                "            folder f " +
                "  where i.id = a.id " +
                "              and i.is_deleted <> '1' " +
                "              and  fv.id = a.status_fv " +
                "             and pf.id = i.planning_folder_id " +
                "             and i.folder_id = t.id " +
                "              and f.id = pf.id and f.is_deleted <> '1' " +
                "              and f.project_id = :projectId " +
                "            AND SUBSTRING_PATH_REGEX IS NOT NULL group by  SUBSTRING_PATH_REGEX, fv.value_class";

        sb = new StringBuilder("");

        // Uses the same database-specific expression as the first query, so both group by
        // identical prefixes.
        if ("Oracle".equals(dbType)) {
            sb.append(queryTemplate.replaceAll("SUBSTRING_PATH_REGEX",
                    "regexp_substr(f.path, '((" + escapedPath + "\\\\.)[^\\\\.]+)?')"));

        } else if ("PostgreSQL".equals(dbType)) {
            sb.append(queryTemplate.replaceAll("SUBSTRING_PATH_REGEX",
                    "substring(f.path from '((" + escapedPath + "\\\\.)[^\\\\.]+)?')"));
        } else {
            throw new SfSystemException("Unknown DB type");
        }
        query = getEntityManager().createNativeQuery(sb.toString());
        query.setParameter("projectId", projectId);
        List<Object[]> statusPointsRows = query.getResultList();

        // Rows are (prefix path, status class, count, points). Open and Close rows set their own
        // fields on the node, and any other class throws.
        for (Object[] rows : statusPointsRows) {
            PlanningFolderSummaryData pfs =
                    pfPathToSummaryData.get(rows[0]).getSummaryRow() != null ?
                            pfPathToSummaryData.get(rows[0]).getSummaryRow() : null;
            String statusClass = (String) rows[1];
            Number statusCount = (Number) rows[2];
            Number points = (Number) rows[3];

            if (pfs != null) {
                if ("Open".equals(statusClass)) {
                    pfs.setOpenPoints(points.intValue());
                    pfs.setTotalOpen(statusCount.intValue());
                } else if ("Close".equals(statusClass)) {
                    pfs.setClosedPoints(points.intValue());
                    pfs.setTotalClosed(statusCount.intValue());
                } else {
                    throw new SfSystemException("Found unknown status class: " + statusClass);
                }
            }
        }

    }


    /**
     * Counts open artifacts per priority for each direct child prefix of planningFolderPath.
     * Unlike the effort queries, it joins folder directly on the item's planning folder id and
     * does not read the tracker.
     */
    private void getChildPfOpenByPrioSummary(String projectId, String planningFolderPath,
                                             Map<String, PlanningFolderSummaryTreeNode> pfPathToSummaryData) {

        String queryTemplate = "select SUBSTRING_PATH_REGEX  as planningFolderPath, " +
                "      a.priority as priority, " +
                "       count(1) as count " +
                " from artifact a, " +
                "       item i, " +
                "       field_value fv, " +
                "       folder f " +
                "  where  i.id = a.id " +
                "         and i.is_deleted <> '1' " +
                "         and fv.id = a.status_fv " +
                "       and fv.value_class = 'Open' " +
                "           and f.id = i.planning_folder_id " +
                "       and  f.is_deleted <> '1'" +
                "        and f.project_id = :projectId " +
                "       and SUBSTRING_PATH_REGEX IS NOT NULL group by a.priority, SUBSTRING_PATH_REGEX " +
                " order by SUBSTRING_PATH_REGEX";

        String dbType = DataSource.getDatabaseType();
        String escapedPath = escapeSqlLiteral(planningFolderPath);

        StringBuilder sb = new StringBuilder("");

        if ("Oracle".equals(dbType)) {
            sb.append(queryTemplate.replaceAll("SUBSTRING_PATH_REGEX",
                    "regexp_substr(f.path, '((" + escapedPath + "\\\\.)[^\\\\.]+)?')"));

        } else if ("PostgreSQL".equals(dbType)) {
            sb.append(queryTemplate.replaceAll("SUBSTRING_PATH_REGEX",
                    "substring(f.path from '((" + escapedPath + "\\\\.)[^\\\\.]+)?')"));
        } else {
            throw new SfSystemException("Unknown DB type");
        }

        Query query = getEntityManager().createNativeQuery(sb.toString());
        query.setParameter("projectId", projectId);
        List<Object[]> prioRows = query.getResultList();

        // Priorities 0 to 5 set the matching open counter on the node found by prefix path; any
        // other priority throws.
        for (Object[] row : prioRows) {
            PlanningFolderSummaryData pfs = pfPathToSummaryData.get((String) row[0]).getSummaryRow() != null ?
                    pfPathToSummaryData.get((String) row[0]).getSummaryRow() : null;
            Number priority = (Number) row[1];
            Number count = (Number) row[2];

            if (pfs != null) {


                switch (priority.intValue()) {
                    case 0:
                        pfs.setOpenPriority0(count.intValue());
                        break;
                    case 1:
                        pfs.setOpenPriority1(count.intValue());
                        break;
                    case 2:
                        pfs.setOpenPriority2(count.intValue());
                        break;
                    case 3:
                        pfs.setOpenPriority3(count.intValue());
                        break;
                    case 4:
                        pfs.setOpenPriority4(count.intValue());
                        break;
                    case 5:
                        pfs.setOpenPriority5(count.intValue());
                        break;
                    default:
                        throw new SfSystemException("Unknown priority: " + priority);
                }
            }
        }

    }

    /**
     * Builds summary tree nodes for the children of a folder. getPfList must run first, because
     * the effort and priority helpers only update nodes already in the map. The final step flags
     * nodes whose folders have non-deleted child folders.
     */
    @Override
    public List<PlanningFolderSummaryTreeNode>
    getChildPfSummary(String projectId, String planningFolderPath) {

        Map<String, PlanningFolderSummaryTreeNode> pfPathToSummaryData
                = new LinkedHashMap<String, PlanningFolderSummaryTreeNode>();
        getPfList(projectId, planningFolderPath, pfPathToSummaryData);

        getChildPfEffortsSummary(projectId, planningFolderPath, pfPathToSummaryData);

        getChildPfOpenByPrioSummary(projectId, planningFolderPath, pfPathToSummaryData);

        // Selects the paths of listed folders that have at least one non-deleted child folder,
        // limited to ids starting with "plan". PLANNING_FOLDER_PATH is replaced by the IN lists
        // built below.
        String queryTemplate = " select  f.path " +
                " from folder f, folder f2 " +
                " where f2.parent_folder_id = f.id " +
                "       and f.id like 'plan%' " +
                "       and f.is_deleted <> '1' " +
                "       and f2.is_deleted <> '1' " +
                "       and f.project_id = :projectId " +
                "       and  ( PLANNING_FOLDER_PATH ) " +
                " group by f.path";

        List<String> planningFolderPaths = new ArrayList<String>();

        // With no child nodes, the application folder name becomes the only path, so the IN list
        // is never empty; an empty IN () is not valid SQL.
        if (pfPathToSummaryData.size() == 0) {
            planningFolderPaths.add(PlanningApplication.getApplicationFolderName());
        } else {
            // Otherwise every node's folder path is listed, in map order.
            pfPathToSummaryData.values().stream().forEach((node)
                    -> planningFolderPaths.add(node.getSummaryRow().getPlanningFolderPath())
            );
        }


        // split the paths into IN lists of at most 1000 entries, joined with "or"
        List<List<String>> parts = Lists.partition(new ArrayList<>(planningFolderPaths), 1000);
        // Oracle rejects an IN list of more than 1000 expressions, hence the chunks. For chunks
        // [a, b] and [c] the joiners produce " f.path in ( 'a', 'b' ) or f.path in ( 'c' ) ", with
        // each path escaped for its quoted literal.
        StringJoiner sj = new StringJoiner(" ) or f.path in ( " , " f.path in ( ", " ) ");
        parts.forEach( part -> {
            StringJoiner pathString = new StringJoiner("', '", "'", "'");
            part.forEach(s -> pathString.add(escapeSqlLiteral(s)));
            sj.add(pathString.toString());
        });


        // String.replace substitutes the token literally, with no regex or replacement-string
        // processing of the joined paths.
        Query query = getEntityManager()
                .createNativeQuery(queryTemplate.replace("PLANNING_FOLDER_PATH", sj.toString()));

        query.setParameter("projectId", projectId);
        // Rows are single path strings, since the query selects one column.
        List<String> ifParentQueryRows = query.getResultList();

        for (String row : ifParentQueryRows) {


            // Each returned path names a folder with child folders, and the node stored under that
            // path gets its parent flag set.
            PlanningFolderSummaryData pfs = pfPathToSummaryData.get(row).getSummaryRow() != null ?
                    pfPathToSummaryData.get(row).getSummaryRow() : null;

            if (pfs != null) {
                PlanningFolderSummaryTreeNode treeNode = pfPathToSummaryData.get(pfs.getPlanningFolderPath());
                treeNode.setParentOfChildren(true);

            }
        }

        // The list follows the row order of getPfList, with repeated paths collapsed into one
        // node.
        return new ArrayList<PlanningFolderSummaryTreeNode>(pfPathToSummaryData.values());
    }

}
