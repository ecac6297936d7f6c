/*
 * Adds to each release row the planning folders mapped to that release. The constructor loads
 * every release-to-planning-folder association for one project into two maps keyed by release
 * GUID. protectedProcessRow then reads those maps for each row and turns the stored folder paths
 * into display paths through the core service.
 */
package com.jalvinex.sf.server.apps.frs;

import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappedPlanningFoldersPostProcessor extends AbstractPostProcessor {
    /**
     * The paths map and the ids map share the same keys, and at any given index their two lists
     * describe the same planning folder.
     */
    private Map<String, List> mReleaseIdToPlanningFolderPathsMap = new HashMap<String, List>();
    private Map<String, List> mReleaseIdToPlanningFolderIdsMap = new HashMap<String, List>();
    private String mProjectPath = null;

    public MappedPlanningFoldersPostProcessor(String projectFolderPath) {
        super();
        mProjectPath = projectFolderPath;
        getPlanningFolderValues();
    }

    /**
     * Each result row holds the folder path string, the ReleaseKey and the folder's FolderKey at
     * indexes 0 to 2. For rows (pf1, R1, F1) and (pf2, R1, F2), release R1 ends up with paths
     * [pf1, pf2] under the project and ids [F1, F2]. The lists are reused, so calling this again
     * appends the same entries a second time.
     */
    public void getPlanningFolderValues() {
        List<Object[]> result = FrsListQuery.getRelatedPlanningFolders(null, mProjectPath);
        for (Object aResult : result) {
            Object[] associationInfo = (Object[]) aResult;
            String planningFolderPathString = (String) associationInfo[0];
            String releaseId = ((ReleaseKey) associationInfo[1]).getGuid();
            String planningFolderId = ((FolderKey) associationInfo[2]).getGuid();

            List<FolderPath> planningFolderPaths;
            List<String> planningFolderIds;
            if (mReleaseIdToPlanningFolderPathsMap.get(releaseId) != null) {
                planningFolderPaths = mReleaseIdToPlanningFolderPathsMap.get(releaseId);
                planningFolderIds = mReleaseIdToPlanningFolderIdsMap.get(releaseId);
            } else {
                planningFolderPaths = new ArrayList<FolderPath>();
                planningFolderIds = new ArrayList<String>();
                mReleaseIdToPlanningFolderPathsMap.put(releaseId, planningFolderPaths);
                mReleaseIdToPlanningFolderIdsMap.put(releaseId, planningFolderIds);
            }
            planningFolderPaths.add(new FolderPath(mProjectPath, planningFolderPathString));
            planningFolderIds.add(planningFolderId);
        }
    }

    public boolean protectedProcessRow(DataRow dataRow) {
        ReleaseRow releaseRow = (ReleaseRow) dataRow;
        String releaseId = releaseRow.getId().getGuid();
        if (mReleaseIdToPlanningFolderPathsMap.containsKey(releaseId)) {
            List<FolderPath> releaseFolderPaths = mReleaseIdToPlanningFolderPathsMap.get(releaseId);
            List<String> planningFolderIds = mReleaseIdToPlanningFolderIdsMap.get(releaseId);
            List<String> planningFolderPathsDisplay = new ArrayList<String>();
            for (FolderPath folderPath : releaseFolderPaths) {
                // Each path costs one listAncestors call on the core service, and the ancestors
                // are joined with " > " into one display string.
                planningFolderPathsDisplay.add(getPlanningFolderFullDisplayPath(folderPath));
            }
            releaseRow.setMappedPlanningFoldersPaths(planningFolderPathsDisplay);
            // The stored ids list itself is passed, not a copy made here. A release with no
            // mapping is left unchanged, and the method returns true for every row.
            releaseRow.setMappedPlanningFoldersIds(planningFolderIds);
        }
        return true;
    }

    private String getPlanningFolderFullDisplayPath(FolderPath folderPath) {
        PathList pathList = ServiceUtil.getCoreService().listAncestors(folderPath, new UserSessionKey[0]);
        return RequestUtil.getFolderFullDisplayPath(pathList, " > ");
    }

}
