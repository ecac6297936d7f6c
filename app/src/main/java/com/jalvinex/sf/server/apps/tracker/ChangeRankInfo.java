package com.jalvinex.sf.server.apps.tracker;

import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;

import java.io.Serializable;

/**
 * What a change of the rank of an artifact in a planning folder is made of: the artifact, the
 * artifacts it is put between and their ranks, whether it moves up from below them, the planning
 * folder it is assigned to and its rank before the change. It is carried by the rank event.
 */
public class ChangeRankInfo implements Serializable {

    private static final long serialVersionUID = 6096123532908316593L;

    /** The planning folder the artifact is ranked in. */
    private final PlanningFolderKey mPlanningFolderKey;

    private final FolderPath mPlanningFolderPath;

    private final String mProjectId;

    /** The artifact ranked, and the artifacts it is put after and before (either may be null). */
    private final ItemKey mArtfToRankKey;

    private final ItemKey mArtifactBeforeKey;

    private final ItemKey mArtifactAfterKey;

    private long mArtfBeforeRank = -1;

    private long mArtfAfterRank = -1;

    private boolean mFromAbove;

    /** The planning folder of the artifact the new rank was taken from. */
    private FolderPath mFolderPathReferenceArtifact;

    private boolean mPfAssignmentChange;

    private long mCurrentRank;

    private boolean mUseSemiUniversalNumber;

    /** The planning folder the artifact is assigned to. */
    private PlanningFolderKey mAssignedPlanningFolderKey;

    /**
     * @param planningFolder the planning folder the artifact is ranked in
     * @param projectId the id of the project
     * @param artfToRank the artifact ranked
     * @param artfBefore the artifact it is put after, or null
     * @param artfAfter the artifact it is put before, or null
     */
    public ChangeRankInfo(PlanningFolderDO planningFolder, String projectId, ItemKey artfToRank,
            ItemKey artfBefore, ItemKey artfAfter) {
        mPlanningFolderKey = planningFolder.key();
        mPlanningFolderPath = planningFolder.getPath();
        mProjectId = projectId;
        mArtfToRankKey = artfToRank;
        mArtifactBeforeKey = artfBefore;
        mArtifactAfterKey = artfAfter;
    }

    /**
     * Sets what was known of the artifact before the change.
     *
     * @param currentRank the rank of the artifact before the change
     * @param useSemiUniversalNumber whether the artifact's rank is the one it has in every planning
     *            folder (its rank row has no planning folder)
     * @param assignedPlanningFolder the planning folder the artifact is assigned to
     */
    public void setAdditionalInfo(long currentRank, boolean useSemiUniversalNumber,
            PlanningFolderDO assignedPlanningFolder) {
        mCurrentRank = currentRank;
        mUseSemiUniversalNumber = useSemiUniversalNumber;
        mAssignedPlanningFolderKey = assignedPlanningFolder.key();
    }

    public PlanningFolderKey getPlanningFolderKey() {
        return mPlanningFolderKey;
    }

    public FolderPath getPlanningFolderPath() {
        return mPlanningFolderPath;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public ItemKey getArtfToRankKey() {
        return mArtfToRankKey;
    }

    public ItemKey getArtifactBeforeKey() {
        return mArtifactBeforeKey;
    }

    public ItemKey getArtifactAfterKey() {
        return mArtifactAfterKey;
    }

    /**
     * @return the rank of the artifact it is put after, -1 if there is none
     */
    public long getArtfBeforeRank() {
        return mArtfBeforeRank;
    }

    public void setArtfBeforeRank(long artfBeforeRank) {
        mArtfBeforeRank = artfBeforeRank;
    }

    /**
     * @return the rank of the artifact it is put before, -1 if there is none
     */
    public long getArtfAfterRank() {
        return mArtfAfterRank;
    }

    public void setArtfAfterRank(long artfAfterRank) {
        mArtfAfterRank = artfAfterRank;
    }

    /**
     * @return true if the artifact moves up, to just after the artifact before it
     */
    public boolean isFromAbove() {
        return mFromAbove;
    }

    public void setFromAbove(boolean fromAbove) {
        mFromAbove = fromAbove;
    }

    public FolderPath getFolderPathReferenceArtifact() {
        return mFolderPathReferenceArtifact;
    }

    public void setFolderPathReferenceArtifact(FolderPath folderPathReferenceArtifact) {
        mFolderPathReferenceArtifact = folderPathReferenceArtifact;
    }

    /**
     * @return true if the rank changes because the artifact is assigned to another planning folder
     */
    public boolean isPfAssignmentChange() {
        return mPfAssignmentChange;
    }

    public void setPfAssignmentChange(boolean pfAssignmentChange) {
        mPfAssignmentChange = pfAssignmentChange;
    }

    public long getCurrentRank() {
        return mCurrentRank;
    }

    public boolean useSemiUniversalNumber() {
        return mUseSemiUniversalNumber;
    }

    public PlanningFolderKey getAssignedPlanningFolderKey() {
        return mAssignedPlanningFolderKey;
    }
}
