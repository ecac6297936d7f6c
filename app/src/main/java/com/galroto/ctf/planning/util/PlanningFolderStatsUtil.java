/*
 * Builds and tidies daily statistics for planning folders, which are used to chart their progress
 * over time. It fills missing days in a list of stored snapshots by cloning neighbouring rows, and
 * drops freshly computed summaries whose counts and efforts match the stored snapshot. It also
 * runs two queries: one for the latest snapshot date of each planning folder in a project, and one
 * for projects whose planning folders saw activity in the day before a snapshot date.
 * sumPlanningFolderStats rolls child folder figures up into their parents. It expects children to
 * come before their parents in the input, and it changes the input rows in place.
 */
package com.galroto.ctf.planning.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.dataobject.planning.SummaryEffortsByPriorityData;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.BetweenClause;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.planning.PlanningFolderStatsSnapshotsFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ProjectActivityFields;
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsList;
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsRow;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a utility class for building planning folder stats.
 *
 */
public class PlanningFolderStatsUtil {
    /**
     * Every method is static, so the constructor holds no state and an instance is never needed.
     */
    public PlanningFolderStatsUtil() {
    }

    /**
     * Returns a new list with one row per day from startDate up to maxSnapshotDate. Days that have
     * no stored snapshot get a clone of the nearest earlier row, re-dated to the missing day. Raw
     * rows are expected in ascending date order, because the search for the first in-range row and
     * all the gap maths assume it.
     */
    public static PlanningFolderStatsSnapshotsList fillPlanningFolderStatsSnapshotsListGaps(
            PlanningFolderStatsSnapshotsList rawSnapshotsList,
            Date startDate,
            Date endDate) {
        // If any argument is null, the raw list itself is returned rather than a filled copy.
        if (rawSnapshotsList == null || startDate == null || endDate == null) {
            return rawSnapshotsList;
        }

        PlanningFolderStatsSnapshotsList snapshotsList = new PlanningFolderStatsSnapshotsList();

        // Both bounds are ceiled the same way as every snapshot date below, so day comparisons and
        // day differences line up.
        startDate = DateUtil.getCeilOfDate(startDate);
        endDate = DateUtil.getCeilOfDate(endDate);

        // pfssStartIndex stays -1 and pfssStartDate stays null when no raw row falls on or after
        // startDate.
        int pfssStartIndex = -1;
        Date pfssStartDate = null;
        Date snapshotDate;

        // Finds the first raw row dated on or after startDate. Rows before it matter only as the
        // source for cloning leading gaps.
        for (int i = 0; i < rawSnapshotsList.size(); i++) {
            PlanningFolderStatsSnapshotsRow row = (PlanningFolderStatsSnapshotsRow) rawSnapshotsList.get(i);
            snapshotDate = DateUtil.getCeilOfDate(row.getSnapshotDate());
            if (snapshotDate.compareTo(startDate) >= 0) {
                pfssStartIndex = i;
                pfssStartDate = snapshotDate;
                break;
            }
        }

        Date now = new Date();
        // Filling stops at the ceiled day before now when endDate is still in the future, so no
        // snapshot is invented for today or later. Otherwise filling stops at endDate.
        Date maxSnapshotDate = now.compareTo(endDate) < 0 ? DateUtil.getCeilOfDate(DateUtil.getPreviousDate(now)) : endDate;

        // If the first in-range row is at index 0 but dated after startDate, no earlier row exists
        // to clone. In that case the leading days stay empty and the output begins at that first
        // row.
        PlanningFolderStatsSnapshotsRow rowToClone = null;
        if (pfssStartDate == null && rawSnapshotsList.size() > 0) {
            // all planning folder stats snapshots are dated before the start date,
            // so fill the gap from the last one
            rowToClone = (PlanningFolderStatsSnapshotsRow) rawSnapshotsList.get(rawSnapshotsList.size() - 1);
        } else if (pfssStartDate != null && pfssStartDate.compareTo(startDate) > 0 && pfssStartIndex != 0) {
            // fill the gaps until the first available planning folder stats snapshot based on the preceding one
            rowToClone = (PlanningFolderStatsSnapshotsRow) rawSnapshotsList.get(pfssStartIndex - 1);
        }

        // When no row is in range, the leading fill runs to today and is capped below by
        // maxSnapshotDate. Otherwise it runs up to the first in-range row, and that row is added
        // later by the main walk.
        int daysToPopulate = pfssStartDate == null
                ? DateUtil.calcDifferenceInDays(true, startDate, DateUtil.getCeilOfDate(new Date()))
                : DateUtil.calcDifferenceInDays(true, startDate, pfssStartDate);

        if (rowToClone != null) {
            // Example: with startDate day 2, a first in-range row on day 3 and an earlier row on
            // day 1, a one-day difference clones the day 1 row once and dates it day 2. Clones are
            // dated startDate plus i, not the cloned row's own date plus i.
            for (int i = 0; i < daysToPopulate; i++) {
                try {
                    PlanningFolderStatsSnapshotsRow gapRowClone = (PlanningFolderStatsSnapshotsRow) rowToClone.clone();
                    gapRowClone.setSnapshotDate(DateUtil.getCeilOfDate(DateUtil.addDays(startDate, i)));
                    if (gapRowClone.getSnapshotDate().compareTo(maxSnapshotDate) > 0) {
                        break;
                    }
                    snapshotsList.add(gapRowClone);
                } catch (CloneNotSupportedException e) {
                    // A failed clone is rethrown as an unchecked SfSystemException, which abandons
                    // the whole fill.
                    throw new SfSystemException(e);
                }
            }
        }

        PlanningFolderStatsSnapshotsRow lastSnapshot = null;
        PlanningFolderStatsSnapshotsRow gapSnapshot;
        // Walks the in-range raw rows in order. Before adding each row, it adds clones of the
        // previous row for every skipped day.
        if (pfssStartDate != null) {
            for (int i = pfssStartIndex; i < rawSnapshotsList.size(); i++) {
                PlanningFolderStatsSnapshotsRow snapshot = (PlanningFolderStatsSnapshotsRow) rawSnapshotsList.get(i);
                // This check uses the raw, unceiled snapshot date. It ends the walk, so later rows
                // past the cap are never added.
                if (snapshot.getSnapshotDate().compareTo(maxSnapshotDate) > 0) {
                    break;
                }
                // On the first row there is no previous snapshot, so no gap is filled before it.
                // The leading fill above already covered days before it.
                daysToPopulate = lastSnapshot == null
                        ? 0 : DateUtil.calcDifferenceInDays(true, lastSnapshot.getSnapshotDate(), snapshot.getSnapshotDate());
                // The loop runs one time fewer than the day difference, so neither endpoint is
                // duplicated. Example: rows on day 3 and day 7 differ by 4, so j runs 0 to 2 and
                // yields clones of the day 3 row dated days 4, 5 and 6.
                for (int j = 0; j < (daysToPopulate - 1); j++) {
                    try {
                        gapSnapshot = (PlanningFolderStatsSnapshotsRow) lastSnapshot.clone();
                        gapSnapshot.setSnapshotDate(DateUtil.getCeilOfDate(DateUtil.addDays(
                                gapSnapshot.getSnapshotDate(), 1 + j)));
                        if (gapSnapshot.getSnapshotDate().compareTo(maxSnapshotDate) > 0) {
                            break;
                        }
                    } catch (CloneNotSupportedException e) {
                        throw new SfSystemException(e);
                    }
                    snapshotsList.add(gapSnapshot);
                }
                // The real snapshot is added after its gap clones, which keeps the output in date
                // order. It then becomes the source for the next gap.
                snapshotsList.add(snapshot);
                lastSnapshot = snapshot;
            }
        }

        // Trailing fill from the last real row up to maxSnapshotDate. If no row was in range,
        // lastSnapshot is null and this step is skipped, since the leading fill already ran to
        // today.
        daysToPopulate = lastSnapshot == null
                ? 0 : DateUtil.calcDifferenceInDays(true, lastSnapshot.getSnapshotDate(), maxSnapshotDate);
        for (int i = 0; i < daysToPopulate; i++) {
            try {
                gapSnapshot = (PlanningFolderStatsSnapshotsRow) lastSnapshot.clone();
                gapSnapshot.setSnapshotDate(DateUtil.getCeilOfDate(DateUtil.addDays(lastSnapshot.getSnapshotDate(), 1)));
                if (gapSnapshot.getSnapshotDate().compareTo(maxSnapshotDate) > 0) {
                    break;
                }
                snapshotsList.add(gapSnapshot);
                // Each clone becomes lastSnapshot, so the next clone is dated one day later.
                // Example: last row day 7 and cap day 9 give clones for days 8 and 9.
                lastSnapshot = gapSnapshot;
            } catch (CloneNotSupportedException e) {
                throw new SfSystemException(e);
            }
        }

        return snapshotsList;
    }

    /**
     * Keeps only the summaries that need a new snapshot. A summary is kept if its folder has no
     * snapshot in the given list, or if any compared count or effort figure differs from that
     * snapshot. Unchanged folders are dropped, and the surviving rows keep their input order.
     */
    public static List<PlanningFolderSummaryData> removeUnchangedPlanningFolderStats(
            List<PlanningFolderSummaryData> summedRows,
            PlanningFolderStatsSnapshotsList snapshots) {

        // Snapshots are keyed by planning folder GUID. If a folder appears more than once, the
        // later snapshot in the list replaces the earlier one and is the one compared.
        Map<String, PlanningFolderStatsSnapshotsRow> snapshotsMap = new HashMap<>();
        List<PlanningFolderSummaryData> rowsToBeSnapshotted = new ArrayList<>();

        for (Object snapshotObject : snapshots) {
            PlanningFolderStatsSnapshotsRow snapshot = (PlanningFolderStatsSnapshotsRow) snapshotObject;
            snapshotsMap.put(snapshot.getPlanningFolderId().getGuid(), snapshot);
        }

        PlanningFolderStatsSnapshotsRow snapshot;
        for (PlanningFolderSummaryData summedRow : summedRows) {
            // A folder that has no snapshot yet is always kept.
            if (!snapshotsMap.containsKey(summedRow.getId())) {
                rowsToBeSnapshotted.add(summedRow);
            } else {
                snapshot = snapshotsMap.get(summedRow.getId());
                // A summary without effort data is compared as if it carried a freshly constructed
                // SummaryEffortsByPriorityData. This avoids a null dereference in the comparison
                // below.
                SummaryEffortsByPriorityData summaryEffortsByPriorityData = summedRow.getPriorityBasedEffortsData() != null
                        ? summedRow.getPriorityBasedEffortsData() : new SummaryEffortsByPriorityData();
                // The row is kept when any of these differs: the open and closed totals, the open
                // counts for priorities 0 to 5, or the estimated, actual, remaining and story
                // point efforts for priorities 0 to 5. Open and closed points are not part of this
                // comparison.
                if (!(summedRow.getTotalOpen() == snapshot.getOpen()
                        && summedRow.getTotalClosed() == snapshot.getClosed()
                        && summedRow.getOpenPriority0() == snapshot.getOpenPriority0()
                        && summedRow.getOpenPriority1() == snapshot.getOpenPriority1()
                        && summedRow.getOpenPriority2() == snapshot.getOpenPriority2()
                        && summedRow.getOpenPriority3() == snapshot.getOpenPriority3()
                        && summedRow.getOpenPriority4() == snapshot.getOpenPriority4()
                        && summedRow.getOpenPriority5() == snapshot.getOpenPriority5()
                        && summaryEffortsByPriorityData.getEstimatedPriority0() == snapshot.getEstimatedPriority0()
                        && summaryEffortsByPriorityData.getEstimatedPriority1() == snapshot.getEstimatedPriority1()
                        && summaryEffortsByPriorityData.getEstimatedPriority2() == snapshot.getEstimatedPriority2()
                        && summaryEffortsByPriorityData.getEstimatedPriority3() == snapshot.getEstimatedPriority3()
                        && summaryEffortsByPriorityData.getEstimatedPriority4() == snapshot.getEstimatedPriority4()
                        && summaryEffortsByPriorityData.getEstimatedPriority5() == snapshot.getEstimatedPriority5()
                        && summaryEffortsByPriorityData.getActualPriority0() == snapshot.getActualPriority0()
                        && summaryEffortsByPriorityData.getActualPriority1() == snapshot.getActualPriority1()
                        && summaryEffortsByPriorityData.getActualPriority2() == snapshot.getActualPriority2()
                        && summaryEffortsByPriorityData.getActualPriority3() == snapshot.getActualPriority3()
                        && summaryEffortsByPriorityData.getActualPriority4() == snapshot.getActualPriority4()
                        && summaryEffortsByPriorityData.getActualPriority5() == snapshot.getActualPriority5()
                        && summaryEffortsByPriorityData.getRemainingPriority0() == snapshot.getRemainingPriority0()
                        && summaryEffortsByPriorityData.getRemainingPriority1() == snapshot.getRemainingPriority1()
                        && summaryEffortsByPriorityData.getRemainingPriority2() == snapshot.getRemainingPriority2()
                        && summaryEffortsByPriorityData.getRemainingPriority3() == snapshot.getRemainingPriority3()
                        && summaryEffortsByPriorityData.getRemainingPriority4() == snapshot.getRemainingPriority4()
                        && summaryEffortsByPriorityData.getRemainingPriority5() == snapshot.getRemainingPriority5()
                        && summaryEffortsByPriorityData.getStoryPointsPriority0() == snapshot.getStoryPointsPriority0()
                        && summaryEffortsByPriorityData.getStoryPointsPriority1() == snapshot.getStoryPointsPriority1()
                        && summaryEffortsByPriorityData.getStoryPointsPriority2() == snapshot.getStoryPointsPriority2()
                        && summaryEffortsByPriorityData.getStoryPointsPriority3() == snapshot.getStoryPointsPriority3()
                        && summaryEffortsByPriorityData.getStoryPointsPriority4() == snapshot.getStoryPointsPriority4()
                        && summaryEffortsByPriorityData.getStoryPointsPriority5() == snapshot.getStoryPointsPriority5())) {
                    rowsToBeSnapshotted.add(summedRow);
                }
            }
        }

        return rowsToBeSnapshotted;
    }

    /**
     * Queries, for each non-deleted folder in the given project that has snapshots, the folder id
     * together with the latest snapshot date. The result is returned as the raw list from
     * selectMultiple.
     */
    public static List getLastSnapshotDates(ProjectKey key) {
        PlanningFolderStatsSnapshotsFields pfssFields = new PlanningFolderStatsSnapshotsFields();
        FolderFields folderFields = new FolderFields();

        Query query = new Query();
        FieldElement folderIdField = query.addMember(folderFields.id(), "id");
        FieldElement planningFolderIdField = query.addMember(pfssFields.planningFolderId(), "planningFolderId");
        FieldElement folderIsDeletedField = query.addMember(folderFields.deleted(), "deleted");
        FieldElement projectIdField = query.addMember(folderFields.project().id(), "projectId");
        FieldElement dateField = query.addMember(pfssFields.date(), "snapshotDate");
        // maxDate is the MAX aggregate over the snapshot date. It is the only date selected, which
        // gives one latest date per folder id.
        FieldElement maxDateField = query.addOperator(Aggregators.MAX, dateField, "maxDate");

        query.setDistinct(true);
        query.addSelect(folderIdField);
        query.addSelect(maxDateField);
        // The join links snapshot rows to their folder, so only folders that have at least one
        // snapshot appear.
        query.addWhere(new JoinClause(folderIdField, planningFolderIdField));
        query.addWhere(new EqualityClause(folderIsDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(projectIdField, EqualityClause.EQUALS, key.getGuid()));

        // Results are ordered by folder id.
        query.addOrderByColumn(folderIdField, 0);

        return query.selectMultiple(null);
    }

    /**
     * Returns the distinct ids of projects that contain at least one non-deleted planning folder
     * and whose project activity was last modified between the day before snapshotDate and
     * snapshotDate.
     */
    public static Set getProjectsWithNonDeletedPlanningFolders(Date snapshotDate) {
        FolderFields folderFields = new FolderFields();
        ProjectActivityFields paFields = new ProjectActivityFields();

        Query query = new Query();
        FieldElement idField = query.addMember(folderFields.id(), "id");
        FieldElement projectIdField = query.addMember(folderFields.project().id(), "project_id");
        FieldElement deletedField = query.addMember(folderFields.deleted(), "is_deleted");
        FieldElement paProjectIdField = query.addMember(paFields.project().id(), "pa_project_id");
        FieldElement dateLastModifiedField = query.addMember(paFields.dateLastModified(), "date_last_modified");

        BindVariable dateLastSnapshottedVar = new BindVariable("date_last_snapshotted");
        BindVariable nextSnapshotDateVar = new BindVariable("next_snapshot_date");

        query.addSelect(projectIdField);
        // Planning folders are picked out by their id starting with the planning folder type
        // prefix, matched with LIKE.
        query.addWhere(new EqualityClause(idField, EqualityClause.LIKE, PlanningFolderType.getType().getPrefix() + "%"));
        query.addWhere(new EqualityClause(deletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new JoinClause(projectIdField, paProjectIdField));
        // The window bounds are bind variables rather than literals. Their values are set by name
        // just below and must match the names given here.
        query.addWhere(new BetweenClause(dateLastModifiedField, dateLastSnapshottedVar, nextSnapshotDateVar));
        // Example: for a snapshotDate of day 10, the activity window runs from day 9 to day 10.
        query.setBindVariableValue(dateLastSnapshottedVar.getName(), DateUtil.getPreviousDate(snapshotDate));
        query.setBindVariableValue(nextSnapshotDateVar.getName(), snapshotDate);
        query.setDistinct(true);

        // selectSingle fills the supplied HashSet, so duplicate project ids collapse on the Java
        // side as well.
        return (Set) query.selectSingle(new HashSet(), null);
    }

    /**
     * Rolls each folder's figures up into its direct parent. Every input row is compared with the
     * rows already processed, and any direct child found among them is added into the row.
     * Children must therefore come before their parents in pfsList. A child's totals already
     * include its own children, so sums pass up level by level. The input rows are mutated, and
     * the returned list holds those same objects.
     */
    public static List<PlanningFolderSummaryData> sumPlanningFolderStats(List<PlanningFolderSummaryData> pfsList) {
        List<PlanningFolderSummaryData> summedPfsList = new ArrayList<>();
        for (PlanningFolderSummaryData pfsRow : pfsList) {
            // Only the first match of "planning." is removed, so paths compare relative to the
            // planning root. Example: "planning.A.B" becomes "A.B".
            String pfPath = pfsRow.getPlanningFolderPath().replaceFirst("planning.", "");
            for (PlanningFolderSummaryData summedRow : summedPfsList) {
                String summedPfPath = summedRow.getPlanningFolderPath().replaceFirst("planning.", "");
                // Example: for parent path "A" and processed path "A.B", the path starts with
                // "A.", and splitting on "A." gives "B". "B" has no further dot, so it is a direct
                // child and is summed. For "A.B.C" the remainder "B.C" has a dot and is skipped,
                // because its figures reached "A" through "B".
                if (summedPfPath.startsWith(pfPath + ".")) {
                    String[] summedRowPathParts = summedPfPath.split(pfPath + "\\" + ".");
                    if (summedRowPathParts[1].indexOf(".") == -1) {
                        pfsRow.setTotalOpen((pfsRow.getTotalOpen() + summedRow.getTotalOpen()));
                        pfsRow.setTotalClosed((pfsRow.getTotalClosed() + summedRow.getTotalClosed()));
                        pfsRow.setOpenPriority0((pfsRow.getOpenPriority0() + summedRow.getOpenPriority0()));
                        pfsRow.setOpenPriority1((pfsRow.getOpenPriority1() + summedRow.getOpenPriority1()));
                        pfsRow.setOpenPriority2((pfsRow.getOpenPriority2() + summedRow.getOpenPriority2()));
                        pfsRow.setOpenPriority3((pfsRow.getOpenPriority3() + summedRow.getOpenPriority3()));
                        pfsRow.setOpenPriority4((pfsRow.getOpenPriority4() + summedRow.getOpenPriority4()));
                        pfsRow.setOpenPriority5((pfsRow.getOpenPriority5() + summedRow.getOpenPriority5()));

                        // If either side has no effort data, a fresh object stands in for it. The
                        // parent's fresh object is attached to it on the next line, so the sums
                        // below are kept.
                        SummaryEffortsByPriorityData pfsRowSummaryEfforts = pfsRow.getPriorityBasedEffortsData() != null
                                ? pfsRow.getPriorityBasedEffortsData() : new SummaryEffortsByPriorityData();
                        SummaryEffortsByPriorityData summedRowSummaryEfforts = summedRow.getPriorityBasedEffortsData() != null
                                ? summedRow.getPriorityBasedEffortsData() : new SummaryEffortsByPriorityData();
                        pfsRow.setPriorityBasedEffortsData(pfsRowSummaryEfforts);

                        pfsRowSummaryEfforts.setEstimatedPriority0(pfsRowSummaryEfforts.getEstimatedPriority0()
                                + summedRowSummaryEfforts.getEstimatedPriority0());
                        pfsRowSummaryEfforts.setEstimatedPriority1(pfsRowSummaryEfforts.getEstimatedPriority1()
                                + summedRowSummaryEfforts.getEstimatedPriority1());
                        pfsRowSummaryEfforts.setEstimatedPriority2(pfsRowSummaryEfforts.getEstimatedPriority2()
                                + summedRowSummaryEfforts.getEstimatedPriority2());
                        pfsRowSummaryEfforts.setEstimatedPriority3(pfsRowSummaryEfforts.getEstimatedPriority3()
                                + summedRowSummaryEfforts.getEstimatedPriority3());
                        pfsRowSummaryEfforts.setEstimatedPriority4(pfsRowSummaryEfforts.getEstimatedPriority4()
                                + summedRowSummaryEfforts.getEstimatedPriority4());
                        pfsRowSummaryEfforts.setEstimatedPriority5(pfsRowSummaryEfforts.getEstimatedPriority5()
                                + summedRowSummaryEfforts.getEstimatedPriority5());

                        pfsRowSummaryEfforts.setActualPriority0(pfsRowSummaryEfforts.getActualPriority0()
                                + summedRowSummaryEfforts.getActualPriority0());
                        pfsRowSummaryEfforts.setActualPriority1(pfsRowSummaryEfforts.getActualPriority1()
                                + summedRowSummaryEfforts.getActualPriority1());
                        pfsRowSummaryEfforts.setActualPriority2(pfsRowSummaryEfforts.getActualPriority2()
                                + summedRowSummaryEfforts.getActualPriority2());
                        pfsRowSummaryEfforts.setActualPriority3(pfsRowSummaryEfforts.getActualPriority3()
                                + summedRowSummaryEfforts.getActualPriority3());
                        pfsRowSummaryEfforts.setActualPriority4(pfsRowSummaryEfforts.getActualPriority4()
                                + summedRowSummaryEfforts.getActualPriority4());
                        pfsRowSummaryEfforts.setActualPriority5(pfsRowSummaryEfforts.getActualPriority5()
                                + summedRowSummaryEfforts.getActualPriority5());

                        pfsRowSummaryEfforts.setRemainingPriority0(pfsRowSummaryEfforts.getRemainingPriority0()
                                + summedRowSummaryEfforts.getRemainingPriority0());
                        pfsRowSummaryEfforts.setRemainingPriority1(pfsRowSummaryEfforts.getRemainingPriority1()
                                + summedRowSummaryEfforts.getRemainingPriority1());
                        pfsRowSummaryEfforts.setRemainingPriority2(pfsRowSummaryEfforts.getRemainingPriority2()
                                + summedRowSummaryEfforts.getRemainingPriority2());
                        pfsRowSummaryEfforts.setRemainingPriority3(pfsRowSummaryEfforts.getRemainingPriority3()
                                + summedRowSummaryEfforts.getRemainingPriority3());
                        pfsRowSummaryEfforts.setRemainingPriority4(pfsRowSummaryEfforts.getRemainingPriority4()
                                + summedRowSummaryEfforts.getRemainingPriority4());
                        pfsRowSummaryEfforts.setRemainingPriority5(pfsRowSummaryEfforts.getRemainingPriority5()
                                + summedRowSummaryEfforts.getRemainingPriority5());

                        pfsRowSummaryEfforts.setStoryPointsPriority0(pfsRowSummaryEfforts.getStoryPointsPriority0()
                                + summedRowSummaryEfforts.getStoryPointsPriority0());
                        pfsRowSummaryEfforts.setStoryPointsPriority1(pfsRowSummaryEfforts.getStoryPointsPriority1()
                                + summedRowSummaryEfforts.getStoryPointsPriority1());
                        pfsRowSummaryEfforts.setStoryPointsPriority2(pfsRowSummaryEfforts.getStoryPointsPriority2()
                                + summedRowSummaryEfforts.getStoryPointsPriority2());
                        pfsRowSummaryEfforts.setStoryPointsPriority3(pfsRowSummaryEfforts.getStoryPointsPriority3()
                                + summedRowSummaryEfforts.getStoryPointsPriority3());
                        pfsRowSummaryEfforts.setStoryPointsPriority4(pfsRowSummaryEfforts.getStoryPointsPriority4()
                                + summedRowSummaryEfforts.getStoryPointsPriority4());
                        pfsRowSummaryEfforts.setStoryPointsPriority5(pfsRowSummaryEfforts.getStoryPointsPriority5()
                                + summedRowSummaryEfforts.getStoryPointsPriority5());

                        // Open and closed points are rolled up as well, even though the snapshot
                        // comparison above ignores them.
                        pfsRow.setOpenPoints(pfsRow.getOpenPoints() + summedRow.getOpenPoints());
                        pfsRow.setClosedPoints(pfsRow.getClosedPoints() + summedRow.getClosedPoints());
                    }
                }
            }
            // The row is added after all its children are merged, so a parent processed later sees
            // this row's complete total.
            summedPfsList.add(pfsRow);
        }
        return summedPfsList;
    }
}
