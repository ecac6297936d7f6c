package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

/**
 * The rank of an item in a planning folder (and in the planning folders above it).
 */
public class ItemRankDO extends EntityDO {

    private static final long serialVersionUID = -7904601041852754363L;

    private ItemKey mItemtId;

    private ProjectKey mProjectId;

    private PlanningFolderKey mPlanningFolderId;

    private PlanningFolderKey mAssignedPlanningFolderId;

    private long mRank;

    /**
     * @return the item
     */
    public ItemKey getItemtId() {
        return mItemtId;
    }

    /**
     * @param itemtId the item
     */
    public void setItemtId(ItemKey itemtId) {
        mItemtId = itemtId;
    }

    /**
     * @return the project
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the planning folder the rank is in
     */
    public PlanningFolderKey getPlanningFolderId() {
        return mPlanningFolderId;
    }

    /**
     * @param planningFolderId the planning folder the rank is in
     */
    public void setPlanningFolderId(PlanningFolderKey planningFolderId) {
        mPlanningFolderId = planningFolderId;
    }

    /**
     * @return the planning folder the item is planned in
     */
    public PlanningFolderKey getAssignedPlanningFolderId() {
        return mAssignedPlanningFolderId;
    }

    /**
     * @param assignedPlanningFolderId the planning folder the item is planned in
     */
    public void setAssignedPlanningFolderId(PlanningFolderKey assignedPlanningFolderId) {
        mAssignedPlanningFolderId = assignedPlanningFolderId;
    }

    /**
     * @return the rank
     */
    public long getRank() {
        return mRank;
    }

    /**
     * @param rank the rank
     */
    public void setRank(long rank) {
        mRank = rank;
    }
}
