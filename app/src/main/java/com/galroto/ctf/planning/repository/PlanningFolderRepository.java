/*
 * Declares the persistence contract for planning folders on top of the generic base repository. It
 * covers creating a folder, looking folders up by tracker unit, path or id list, and reading
 * burndown, velocity, moved-artifact and summary figures for a folder or its children.
 * Implementations supply the queries, and callers depend only on these signatures.
 */
package com.galroto.ctf.planning.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.chart.ReleaseBurndownSummary;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.planning.model.PlanningFolder;
import com.galroto.ctf.planning.model.PlanningFolderType;
import com.jalvinex.sf.server.apps.planning.PlanningFolderSummaryTreeNode;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface PlanningFolderRepository extends BaseRepository<PlanningFolder> {
    PlanningFolder create(FolderPath parentFolderPath, String name, String title, String description, Date startDate, Date endDate,
            FieldValueKey status, int capacity, int pointsCapacity, TrackerUnitKey trackerUnitKey,
            String burndownViewMode, PlanningFolderType planningFolderType) ;

    Collection<PlanningFolder> findPlanningFolderByUnitId(String unitId);

    PlanningFolder findByPath(String projectPath, String folderPath);

    List<PlanningFolder> findActivePlanningFoldersByIds(String projectId, List<String> artrecordIds);

    ReleaseBurndownSummary getReleaseBurndownData(String planningFolderId);

    /**
     * Returns raw rows as Object arrays, so callers must read columns by position and match the
     * order the implementation's query produces; the same holds for findNewPfToSnapshot.
     */
    List<Object[]> artifactMoved(String planningFolderId);

    long findPlanningFolderVelocity(String parentId);

    List<String> getChildIterationIds(String id);

    /**
     * Both summary-count methods identify the folder by project id plus folder path string rather
     * than by folder id, unlike the burndown and child-iteration lookups.
     */
    PlanningFolderSummaryData getPlanningFolderSummaryCounts(String projectId, String planningFolderPath);

    PlanningFolderSummaryData getPlanningFolderSummaryPriorityBasedCounts(String projectId, String planningFolderPath);

    List<PlanningFolderSummaryData> getPlanningFolderSummaryForProject(String unitId, Date closedDate);

    List<Object[]> findNewPfToSnapshot(Date endDate, Date currentDate, String unitId);

    List<PlanningFolderSummaryTreeNode> getChildPfSummary(String projectId, String planningFolderPath);
}
