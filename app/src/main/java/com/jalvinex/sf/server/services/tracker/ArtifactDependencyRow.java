package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;

/**
 * One row of an {@link ArtifactDependencyList}: a dependency between a parent (origin) and a child
 * (target) artifact, with the titles and statuses of both, the tracker of the listed end and, when
 * asked for, the efforts and points of the child.
 */
public class ArtifactDependencyRow extends CustomDataRow {

    private static final long serialVersionUID = -946564135329572957L;

    private ArtifactKey mOriginId;

    private ArtifactKey mTargetId;

    private String mForwardDescription;

    private String mBackDescription;

    private String mOriginTitle;

    private String mTargetTitle;

    private String mOriginStatus;

    private String mTargetStatus;

    private String mOriginStatusClass;

    private String mTargetStatusClass;

    private String mTrackerIcon;

    private String mTrackerTitle;

    private FolderKey mTargetFolderId;

    private ProjectKey mProjectId;

    private Integer mTargetEstimatedEffort;

    private Integer mTargetRemainingEffort;

    private Integer mTargetActualEffort;

    private Integer mTargetStoryPoints;

    private boolean mHasViewPermission;

    private boolean mTargetHasChildren;

    /**
     * @return the parent artifact
     */
    public ArtifactKey getOriginId() {
        return mOriginId;
    }

    /**
     * @param originId the parent artifact
     */
    public void setOriginId(ArtifactKey originId) {
        mOriginId = originId;
    }

    /**
     * @return the child artifact
     */
    public ArtifactKey getTargetId() {
        return mTargetId;
    }

    /**
     * @param targetId the child artifact
     */
    public void setTargetId(ArtifactKey targetId) {
        mTargetId = targetId;
    }

    /**
     * @return the description of the dependency from the parent
     */
    public String getForwardDescription() {
        return mForwardDescription;
    }

    /**
     * @param forwardDescription the description of the dependency from the parent
     */
    public void setForwardDescription(String forwardDescription) {
        mForwardDescription = forwardDescription;
    }

    /**
     * @return the description of the dependency from the child
     */
    public String getBackDescription() {
        return mBackDescription;
    }

    /**
     * @param backDescription the description of the dependency from the child
     */
    public void setBackDescription(String backDescription) {
        mBackDescription = backDescription;
    }

    /**
     * @return the title of the parent
     */
    public String getOriginTitle() {
        return mOriginTitle;
    }

    /**
     * @param originTitle the title of the parent
     */
    public void setOriginTitle(String originTitle) {
        mOriginTitle = originTitle;
    }

    /**
     * @return the title of the child
     */
    public String getTargetTitle() {
        return mTargetTitle;
    }

    /**
     * @param targetTitle the title of the child
     */
    public void setTargetTitle(String targetTitle) {
        mTargetTitle = targetTitle;
    }

    /**
     * @return the status of the parent
     */
    public String getOriginStatus() {
        return mOriginStatus;
    }

    /**
     * @param originStatus the status of the parent
     */
    public void setOriginStatus(String originStatus) {
        mOriginStatus = originStatus;
    }

    /**
     * @return the status of the child
     */
    public String getTargetStatus() {
        return mTargetStatus;
    }

    /**
     * @param targetStatus the status of the child
     */
    public void setTargetStatus(String targetStatus) {
        mTargetStatus = targetStatus;
    }

    /**
     * @return the status class of the parent
     */
    public String getOriginStatusClass() {
        return mOriginStatusClass;
    }

    /**
     * @param originStatusClass the status class of the parent
     */
    public void setOriginStatusClass(String originStatusClass) {
        mOriginStatusClass = originStatusClass;
    }

    /**
     * @return the status class of the child
     */
    public String getTargetStatusClass() {
        return mTargetStatusClass;
    }

    /**
     * @param targetStatusClass the status class of the child
     */
    public void setTargetStatusClass(String targetStatusClass) {
        mTargetStatusClass = targetStatusClass;
    }

    /**
     * @return the icon of the tracker of the listed artifact
     */
    public String getTrackerIcon() {
        return mTrackerIcon;
    }

    /**
     * @param trackerIcon the icon of the tracker of the listed artifact
     */
    public void setTrackerIcon(String trackerIcon) {
        mTrackerIcon = trackerIcon;
    }

    /**
     * @return the title of the tracker of the listed artifact
     */
    public String getTrackerTitle() {
        return mTrackerTitle;
    }

    /**
     * @param trackerTitle the title of the tracker of the listed artifact
     */
    public void setTrackerTitle(String trackerTitle) {
        mTrackerTitle = trackerTitle;
    }

    /**
     * @return the tracker of the child
     */
    public FolderKey getTargetFolderId() {
        return mTargetFolderId;
    }

    /**
     * @param targetFolderId the tracker of the child
     */
    public void setTargetFolderId(FolderKey targetFolderId) {
        mTargetFolderId = targetFolderId;
    }

    /**
     * @return the project of the tracker of the child
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project of the tracker of the child
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the estimated effort of the child
     */
    public Integer getTargetEstimatedEffort() {
        return mTargetEstimatedEffort;
    }

    /**
     * @param targetEstimatedEffort the estimated effort of the child
     */
    public void setTargetEstimatedEffort(Integer targetEstimatedEffort) {
        mTargetEstimatedEffort = targetEstimatedEffort;
    }

    /**
     * @return the remaining effort of the child
     */
    public Integer getTargetRemainingEffort() {
        return mTargetRemainingEffort;
    }

    /**
     * @param targetRemainingEffort the remaining effort of the child
     */
    public void setTargetRemainingEffort(Integer targetRemainingEffort) {
        mTargetRemainingEffort = targetRemainingEffort;
    }

    /**
     * @return the actual effort of the child
     */
    public Integer getTargetActualEffort() {
        return mTargetActualEffort;
    }

    /**
     * @param targetActualEffort the actual effort of the child
     */
    public void setTargetActualEffort(Integer targetActualEffort) {
        mTargetActualEffort = targetActualEffort;
    }

    /**
     * @return the points of the child
     */
    public Integer getTargetStoryPoints() {
        return mTargetStoryPoints;
    }

    /**
     * @param targetStoryPoints the points of the child
     */
    public void setTargetStoryPoints(Integer targetStoryPoints) {
        mTargetStoryPoints = targetStoryPoints;
    }

    /**
     * @return true if the current user may view the listed artifact
     */
    public boolean getHasViewPermission() {
        return mHasViewPermission;
    }

    /**
     * @param hasViewPermission true if the current user may view the listed artifact
     */
    public void setHasViewPermission(boolean hasViewPermission) {
        mHasViewPermission = hasViewPermission;
    }

    /**
     * @return true if the child has children itself
     */
    public boolean getTargetHasChildren() {
        return mTargetHasChildren;
    }

    /**
     * @param targetHasChildren true if the child has children itself
     */
    public void setTargetHasChildren(boolean targetHasChildren) {
        mTargetHasChildren = targetHasChildren;
    }
}
