package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.saturn.client.apps.team.SimpleTeam;
import com.jalvinex.sf.server.services.comment.CommentRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.user.UserRow;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Carries all the data relevant to lightbox on project boards
 *
 */
public class ArtifactCardDetailTO implements Serializable {

    /**
     * Plain holder. Setters store the references given and getters return them as is; anything
     * never set is null. Java serialization of this object succeeds only if every non-null field
     * value is itself serializable.
     */
    private List<CommentRow> mCommentList;
    private ArtifactDO mArtifactDO;
    private String mAssignedUser;
    private String mSelectedTeam;
    
    private List<UserRow> mAssignedList;
    
    /*
     * Map (fieldId,fieldValue)
     * (field: Assigned Team)
     * (field value: teamId, team name)
     */
    private Map<String, String> mTeamMap;
    
    /**
     * Kept separately from mStatusMap; nothing here keeps the two consistent.
     */
    private List<String> mStatusList;
    
    /*
     * Map (fieldId:fieldValue)
     * (field: Status)
     * (field value : UUID fieldOptionID, field Value : i.e New)
     */
    private Map<String, String> mStatusMap;
    private String mSelectedUnitId;
    private List<TrackerUnitDO> mTrackerUnitList;
    /**
     * Boolean values are boxed. Unboxing the result of get() for a missing key throws
     * NullPointerException.
     */
    private Map<String, Boolean> mArtifactPermissons;

    private List<ArtifactEditorRequiredFieldsTO> mOtherRequiredFields;

    /**
     * Status transitions that can follow the current artifact status.
     */
    private Map<String, Set<String>> mTransitionMap;

    /**
     * Map <String ArtifactStatus, Set<String> fields >
     *
     * Collects fields that have to be hidden when the given status is selected.
     */
    private Map<String, Set<String>> mTransitionHiddenFieldMap;

    /**
     * Two separate SimpleTeam references, each set independently. One is not derived from the
     * other.
     */
    private SimpleTeam mSelectedSimpleTeam;
    private SimpleTeam mTeamHierarchy;

    /**
     * @return the mCommentList
     */
    public List<CommentRow> getCommentList() {
        // Returns the stored list itself, so changes by the caller are visible to every other
        // holder of this object.
        return mCommentList;
    }

    /**
     * @param commentList the mCommentList to set
     */
    public void setCommentList(List<CommentRow> commentList) {
        mCommentList = commentList;
    }

    /**
     * @return the mArtifactDO
     */
    public ArtifactDO getArtifactDO() {
        return mArtifactDO;
    }

    /**
     * @param artifactDO the mArtifactDO to set
     */
    public void setArtifactDO(ArtifactDO artifactDO) {
        mArtifactDO = artifactDO;
    }

    /**
     * @return the mAssignedUser
     */
    public String getAssignedUser() {
        return mAssignedUser;
    }

    /**
     * @param assignedUser the mAssignedUser to set
     */
    public void setAssignedUser(String assignedUser) {
        mAssignedUser = assignedUser;
    }

    /**
     * @return the mSelectedTeam
     */
    public String getSelectedTeam() {
        return mSelectedTeam;
    }

    /**
     * @param selectedTeam the mSelectedTeam to set
     */
    public void setSelectedTeam(String selectedTeam) {
        mSelectedTeam = selectedTeam;
    }


    public List<UserRow> getAssignedList() {
        return mAssignedList;
    }

    public void setAssignedList(List<UserRow> mAssignedList) {
        this.mAssignedList = mAssignedList;
    }

    public List<String> getStatusList() {
        return mStatusList;
    }

    public void setStatusList(List<String> mStatusList) {
        this.mStatusList = mStatusList;
    }

    public Map<String, String> getTeamMap() {
        return mTeamMap;
    }

    public void setTeamMap(Map<String, String> mTeamMap) {
        this.mTeamMap = mTeamMap;
    }

    public Map<String, String> getStatusMap() {
        return mStatusMap;
    }

    public void setStatusMap(Map<String, String> mStatusMap) {
        this.mStatusMap = mStatusMap;
    }

    /**
     * @return the mSelectedUnitId
     */
    public String getSelectedUnitId() {
        return mSelectedUnitId;
    }

    /**
     * @param selectedUnitId the mSelectedUnitId to set
     */
    public void setSelectedUnitId(String selectedUnitId) {
        mSelectedUnitId = selectedUnitId;
    }

    /**
     * @return the mTrackerUnitList
     */
    public List<TrackerUnitDO> getTrackerUnitList() {
        return mTrackerUnitList;
    }

    /**
     * @param trackerUnitList the mTrackerUnitList to set
     */
    public void setTrackerUnitList(List<TrackerUnitDO> trackerUnitList) {
        mTrackerUnitList = trackerUnitList;
    }

    public Map<String, Boolean> getArtifactPermissons() {
        return mArtifactPermissons;
    }

    public void setArtifactPermissons(Map<String, Boolean> mArtifactPermissons) {
        this.mArtifactPermissons = mArtifactPermissons;
    }

    public List<ArtifactEditorRequiredFieldsTO> getOtherRequiredFields() {
        return mOtherRequiredFields;
    }

    public void setOtherRequiredFields(List<ArtifactEditorRequiredFieldsTO> mOtherFields) {
        this.mOtherRequiredFields = mOtherFields;
    }

    public Map<String, Set<String>> getTransitionMap() {
        return mTransitionMap;
    }

    public void setTransitionMap(Map<String, Set<String>> mTransitions) {
        this.mTransitionMap = mTransitions;
    }

    public Map<String, Set<String>> getTransitionHiddenFieldMap() {
        return mTransitionHiddenFieldMap;
    }

    public void setTransitionHiddenFieldMap(Map<String, Set<String>> mTransitionHiddenFieldMap) {
        this.mTransitionHiddenFieldMap = mTransitionHiddenFieldMap;
    }

    public SimpleTeam getSelectedSimpleTeam() {
        return mSelectedSimpleTeam;
    }

    public void setSelectedSimpleTeam(SimpleTeam selectedTeam) {
        mSelectedSimpleTeam = selectedTeam;
    }

    public SimpleTeam getTeamHierarchy() {
        return mTeamHierarchy;
    }

    public void setTeamHierarchy(SimpleTeam teamHierarchy) {
        mTeamHierarchy = teamHierarchy;
    }

}
