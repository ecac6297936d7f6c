package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TeamKey;

/**
 * Data object of an item: an object kept in a folder of a project (an artifact, a document, a
 * task, a wiki page ...). An item may be planned in a planning folder and belong to a team.
 */
public class ItemDO extends ObjectDO {

    private static final long serialVersionUID = -8404432564315707271L;

    private ProjectKey mProjectId;

    private FolderKey mFolderId;

    private PlanningFolderKey mPlanningFolderId;

    private TeamKey mTeamId;

    private ItemPath mPath;

    private String mTitle;

    /**
     * @return the project the item is in
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project the item is in
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the folder the item is in
     */
    public FolderKey getFolderId() {
        return mFolderId;
    }

    /**
     * @param folderId the folder the item is in
     */
    public void setFolderId(FolderKey folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the planning folder the item is planned in, or null
     */
    public PlanningFolderKey getPlanningFolderId() {
        return mPlanningFolderId;
    }

    /**
     * @param planningFolderId the planning folder the item is planned in, or null
     */
    public void setPlanningFolderId(PlanningFolderKey planningFolderId) {
        mPlanningFolderId = planningFolderId;
    }

    /**
     * @return the team the item belongs to, or null
     */
    public TeamKey getTeamId() {
        return mTeamId;
    }

    /**
     * @param teamId the team the item belongs to, or null
     */
    public void setTeamId(TeamKey teamId) {
        mTeamId = teamId;
    }

    /**
     * @return the path of the item
     */
    public ItemPath getPath() {
        return mPath;
    }

    /**
     * @param path the path of the item
     */
    public void setPath(ItemPath path) {
        mPath = path;
    }

    /**
     * @return the name of the item, the last part of its path; null while the path is unset
     */
    public String getName() {
        return mPath == null ? null : mPath.getItemName();
    }

    /**
     * @return the title of the item
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the item
     */
    public void setTitle(String title) {
        mTitle = title;
    }
}
