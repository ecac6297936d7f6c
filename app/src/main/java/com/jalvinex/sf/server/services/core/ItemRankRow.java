package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemRankKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;

/**
 * A row of an {@link ItemRankList}: the rank of an item in a planning folder.
 */
public class ItemRankRow extends CustomDataRow {

    private static final long serialVersionUID = 8538673592750353000L;

    private ItemRankKey mId;

    private ItemKey mItemId;

    private long mRank;

    private PlanningFolderKey mPlanningFolderId;

    private PlanningFolderKey mAssignedPlanningFolderId;

    private String mPlanningFolderPathString;

    /**
     * @return the rank entry
     */
    public ItemRankKey getId() {
        return mId;
    }

    /**
     * @param id the rank entry
     */
    public void setId(ItemRankKey id) {
        mId = id;
    }

    /**
     * @return the item
     */
    public ItemKey getItemId() {
        return mItemId;
    }

    /**
     * @param itemId the item
     */
    public void setItemId(ItemKey itemId) {
        mItemId = itemId;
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
     * @return the path of the planning folder the rank is in
     */
    public String getPlanningFolderPathString() {
        return mPlanningFolderPathString;
    }

    /**
     * @param planningFolderPathString the path of the planning folder the rank is in
     */
    public void setPlanningFolderPathString(String planningFolderPathString) {
        mPlanningFolderPathString = planningFolderPathString;
    }
}
