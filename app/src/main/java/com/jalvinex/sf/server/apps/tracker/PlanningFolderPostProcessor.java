/*
 * Caches the planning folders of one project at construction, keyed by folder id, and writes a
 * planning folder title onto artifact detail, report and plain artifact rows that name a planning
 * folder. In title mode the cache holds each folder's own title. In full-path mode it starts empty
 * and is filled lazily with the ancestor display path the first time a folder id is met, so later
 * rows reuse it. A second map keeps each listed folder's path, so the full-path lookup can skip a
 * path query for folders already known.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.reporting.ArtifactReportRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides post processing capabilities for the planning folder title field
 *
 */
public class PlanningFolderPostProcessor extends AbstractPostProcessor {

    /**
     * Folder id to the text written into rows: plain titles in title mode, full display paths in
     * full-path mode.
     */
    private Map<String, String> mPlanningFolderIdToTitleMap = new HashMap<String, String>();

    /**
     * Folder id to folder path for every listed folder, filled in both modes.
     */
    private Map<String, FolderPath> mPlanningFolderIdToPathMap = new HashMap<String, FolderPath>();

    private ProjectPath mProjectPath;

    /**
     * Chooses the full ancestor path text over the plain title.
     */
    private boolean mIsPfTitleFullPath;

    /**
     * Constructor.
     * 
     * @param projectKey
     *            the project in the context for which post processing will be done
     * @param pfTitleFullPath
     *            is it full path of planning folder that need to return
     */
    public PlanningFolderPostProcessor(ProjectKey projectKey, boolean pfTitleFullPath) {
        CoreService coreService = ServiceUtil.getCoreService();
        try {
            // A project that cannot be found aborts construction as a system error.
            this.mProjectPath = coreService.getProjectPath(projectKey, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        this.mIsPfTitleFullPath = pfTitleFullPath;
        // Must run after the project path and the mode are set, since the listing and the choice
        // of map read them.
        getPlanningFolderValues();
    }

    /**
     * Gets the planning folder values for a list of planning folder ids
     */
    public void getPlanningFolderValues() {
        PlanningFolderService planningFolderService = ServiceUtil.getPlanningFolderService();
        FolderList list;
        try {
            // Lists the project's planning folders; failures become system errors, so a processor
            // that finishes construction has its maps loaded.
            list = planningFolderService.listPlanningFoldersBasicFolderLevel(mProjectPath, null, false,
                    new UserSessionKey[0]);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        }
        for (Object element : list) {
            FolderRow folderRow = (FolderRow) element;
            String folderId = folderRow.getId().getGuid();
            // A folder id that appears twice in the listing keeps its first entry.
            if (!mPlanningFolderIdToPathMap.containsKey(folderId)) {
                // In full-path mode no titles are cached here, leaving the title map empty so rows
                // fall through to the full-path lookup.
                if (!this.mIsPfTitleFullPath) {
                    String folderTitle = folderRow.getTitle();
                    this.mPlanningFolderIdToTitleMap.put(folderId, folderTitle);
                }
                this.mPlanningFolderIdToPathMap.put(folderId, folderRow.getPath());
            }
        }

    }

    /**
     * @see AbstractPostProcessor#protectedProcessRow(DataRow)
     */
    public boolean protectedProcessRow(DataRow dataRow) {
        // The three row types get the same treatment; rows with no planning folder, or whose
        // folder is unknown in title mode, are left unchanged.
        if (dataRow instanceof ArtifactDetailRow) {
            ArtifactDetailRow artfRow = (ArtifactDetailRow) dataRow;
            if (artfRow.getPlanningFolderId() != null) {
                String id = artfRow.getPlanningFolderId().getGuid();
                if (this.mPlanningFolderIdToTitleMap.containsKey(id)) {
                    artfRow.setPlanningFolderTitle(mPlanningFolderIdToTitleMap.get(id));
                    // Setting the planning folder path when path is set true.
                } else if (this.mIsPfTitleFullPath) {
                    // In full-path mode the first row for a folder builds the path. The result is
                    // cached in the title map, so the next row with that folder takes the branch
                    // above.
                    artfRow.setPlanningFolderTitle(this.getPlanningFolderFullDisplayPath(artfRow.getPlanningFolderId()));
                }
            }
        } else if (dataRow instanceof ArtifactReportRow) {
            ArtifactReportRow artfRow = (ArtifactReportRow) dataRow;
            if (artfRow.getPlanningFolderId() != null) {
                String id = artfRow.getPlanningFolderId().getGuid();
                if (this.mPlanningFolderIdToTitleMap.containsKey(id)) {
                    artfRow.setPlanningFolderTitle(mPlanningFolderIdToTitleMap.get(id));
                    // Setting the planning folder path when path is set true.
                } else if (this.mIsPfTitleFullPath) {
                    artfRow.setPlanningFolderTitle(this.getPlanningFolderFullDisplayPath(artfRow.getPlanningFolderId()));
                }
            }
        } else if (dataRow instanceof ArtifactRow) {
            ArtifactRow artfRow = (ArtifactRow) dataRow;
            if (artfRow.getPlanningFolderId() != null) {
                String id = artfRow.getPlanningFolderId().getGuid();
                if (this.mPlanningFolderIdToTitleMap.containsKey(id)) {
                    artfRow.setPlanningFolderTitle(mPlanningFolderIdToTitleMap.get(id));
                    // Setting the planning folder path when path is set true.
                } else if (this.mIsPfTitleFullPath) {
                    artfRow.setPlanningFolderTitle(this.getPlanningFolderFullDisplayPath(artfRow.getPlanningFolderId()));
                }
            }
        }
        // Returns true for every row.
        return true;
    }

    /**
     * Return Full display path of the planning folder title
     * 
     * @param pfFolderKey
     *            planning folder key
     * @return full path of the planning folder
     */
    private String getPlanningFolderFullDisplayPath(PlanningFolderKey pfFolderKey) {
        String folderId = pfFolderKey.getGuid();
        FolderPath planningFolderPath;
        // Starts empty so that a folder that cannot be found yields an empty title.
        String fullTitlePath = "";
        try {
            if (this.mPlanningFolderIdToPathMap.containsKey(folderId)) {
                planningFolderPath = this.mPlanningFolderIdToPathMap.get(folderId);
            } else {
                // Folders that were not in the project listing have their path fetched one at a
                // time.
                planningFolderPath = ServiceUtil.getCoreService().getFolderPath(pfFolderKey, new UserSessionKey[0]);
            }
            // The folder's ancestor paths are turned into one display string by RequestUtil.
            PathList listAllPlanningFolder = ServiceUtil.getCoreService().listAncestors(planningFolderPath,
                    new UserSessionKey[0]);
            fullTitlePath = RequestUtil.getFolderFullDisplayPath(listAllPlanningFolder);
            // Only successful lookups are cached, so a missing folder is looked up again on each
            // row that names it.
            this.mPlanningFolderIdToTitleMap.put(folderId, fullTitlePath);
        } catch (NoSuchObjectException e) {
            // The row then receives an empty planning folder title.
            return fullTitlePath;
        }
        return fullTitlePath;
    }

}
