package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Data object of an artifact: an item of a tracker. Besides the item properties it has the standard
 * artifact fields (status and its class, category, customer, group, priority, efforts, points), the
 * assignee, the releases it was reported and resolved in, its tags, its rank in its planning folder
 * and the values of the flexible fields of its tracker (by field name).
 */
public class ArtifactDO extends ItemDO {

    private static final long serialVersionUID = 3043686757752493692L;

    private String mDescription;

    private String mStatus;

    private String mStatusClass;

    private String mCategory;

    private String mCustomer;

    private String mGroup;

    private int mPriority;

    private int mEstimatedEffort;

    private int mActualEffort;

    private int mRemainingEffort;

    private int mPoints;

    private boolean mAutosumming;

    private boolean mAutoSummingPoints;

    private Date mCloseDate;

    private String mAssignedTo;

    private ReleaseKey mReleaseId;

    private FolderPath mReleasePath;

    private ReleaseKey mResolvedReleaseId;

    private FolderPath mResolvedReleasePath;

    private ValueMap mFlexFields;

    private Set<String> mTagIds;

    private Map<String, String> mTagIdNameMap;

    private long mRank;


    /**
     * @return the key of the artifact
     */
    @Override
    public ArtifactKey getId() {
        return key();
    }
    /**
     * @return the key of the artifact
     */
    @Override
    public ArtifactKey key() {
        ObjectKey id = super.getId();
        return id == null || id instanceof ArtifactKey ? (ArtifactKey) id
            : new ArtifactKey(id.getGuid());
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the status (a value of the status field)
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status (a value of the status field)
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the class of the status: "Open" or "Close"
     */
    public String getStatusClass() {
        return mStatusClass;
    }

    /**
     * @param statusClass the class of the status: "Open" or "Close"
     */
    public void setStatusClass(String statusClass) {
        mStatusClass = statusClass;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * @param category the category
     */
    public void setCategory(String category) {
        mCategory = category;
    }

    /**
     * @return the customer
     */
    public String getCustomer() {
        return mCustomer;
    }

    /**
     * @param customer the customer
     */
    public void setCustomer(String customer) {
        mCustomer = customer;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return mGroup;
    }

    /**
     * @param group the group
     */
    public void setGroup(String group) {
        mGroup = group;
    }

    /**
     * @return the priority, 1 (highest) to 5 (lowest), 0 for none
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * @param priority the priority, 1 (highest) to 5 (lowest), 0 for none
     */
    public void setPriority(int priority) {
        mPriority = priority;
    }

    /**
     * @return the estimated effort
     */
    public int getEstimatedEffort() {
        return mEstimatedEffort;
    }

    /**
     * @param estimatedEffort the estimated effort
     */
    public void setEstimatedEffort(int estimatedEffort) {
        mEstimatedEffort = estimatedEffort;
    }

    /**
     * @return the actual effort
     */
    public int getActualEffort() {
        return mActualEffort;
    }

    /**
     * @param actualEffort the actual effort
     */
    public void setActualEffort(int actualEffort) {
        mActualEffort = actualEffort;
    }

    /**
     * @return the remaining effort
     */
    public int getRemainingEffort() {
        return mRemainingEffort;
    }

    /**
     * @param remainingEffort the remaining effort
     */
    public void setRemainingEffort(int remainingEffort) {
        mRemainingEffort = remainingEffort;
    }

    /**
     * @return the story points
     */
    public int getPoints() {
        return mPoints;
    }

    /**
     * @param points the story points
     */
    public void setPoints(int points) {
        mPoints = points;
    }

    /**
     * @return true if the efforts are the sums of those of the child artifacts
     */
    public boolean getAutosumming() {
        return mAutosumming;
    }

    /**
     * @param autosumming true if the efforts are the sums of those of the child artifacts
     */
    public void setAutosumming(boolean autosumming) {
        mAutosumming = autosumming;
    }

    /**
     * @return true if the points are the sum of those of the child artifacts
     */
    public boolean getAutoSummingPoints() {
        return mAutoSummingPoints;
    }

    /**
     * @param autoSummingPoints true if the points are the sum of those of the child artifacts
     */
    public void setAutoSummingPoints(boolean autoSummingPoints) {
        mAutoSummingPoints = autoSummingPoints;
    }

    /**
     * @return when the artifact was closed last, null while it is open
     */
    public Date getCloseDate() {
        return mCloseDate;
    }

    /**
     * @param closeDate when the artifact was closed last, null while it is open
     */
    public void setCloseDate(Date closeDate) {
        mCloseDate = closeDate;
    }

    /**
     * @return the username of the assignee, null if none
     */
    public String getAssignedTo() {
        return mAssignedTo;
    }

    /**
     * @param assignedTo the username of the assignee, null if none
     */
    public void setAssignedTo(String assignedTo) {
        mAssignedTo = assignedTo;
    }

    /**
     * @return the release the artifact was reported in, null if none
     */
    public ReleaseKey getReleaseId() {
        return mReleaseId;
    }

    /**
     * @param releaseId the release the artifact was reported in, null if none
     */
    public void setReleaseId(ReleaseKey releaseId) {
        mReleaseId = releaseId;
    }

    /**
     * @return the path of the release the artifact was reported in, null if none
     */
    public FolderPath getReleasePath() {
        return mReleasePath;
    }

    /**
     * @param releasePath the path of the release the artifact was reported in, null if none
     */
    public void setReleasePath(FolderPath releasePath) {
        mReleasePath = releasePath;
    }

    /**
     * @return the release the artifact was resolved in, null if none
     */
    public ReleaseKey getResolvedReleaseId() {
        return mResolvedReleaseId;
    }

    /**
     * @param resolvedReleaseId the release the artifact was resolved in, null if none
     */
    public void setResolvedReleaseId(ReleaseKey resolvedReleaseId) {
        mResolvedReleaseId = resolvedReleaseId;
    }

    /**
     * @return the path of the release the artifact was resolved in, null if none
     */
    public FolderPath getResolvedReleasePath() {
        return mResolvedReleasePath;
    }

    /**
     * @param resolvedReleasePath the path of the release the artifact was resolved in, null if none
     */
    public void setResolvedReleasePath(FolderPath resolvedReleasePath) {
        mResolvedReleasePath = resolvedReleasePath;
    }

    /**
     * @return the values of the flexible fields, by field name
     */
    public ValueMap getFlexFields() {
        return mFlexFields;
    }

    /**
     * @param flexFields the values of the flexible fields, by field name
     */
    public void setFlexFields(ValueMap flexFields) {
        mFlexFields = flexFields;
    }

    /**
     * @return the ids of the tags of the artifact
     */
    public Set<String> getTagIds() {
        return mTagIds;
    }

    /**
     * @param tagIds the ids of the tags of the artifact
     */
    public void setTagIds(Set<String> tagIds) {
        mTagIds = tagIds;
    }

    /**
     * @param tagIdNameMap the names of the tags of the artifact, by tag id
     */
    public void setTagIdNameMap(Map<String, String> tagIdNameMap) {
        mTagIdNameMap = tagIdNameMap;
    }

    /**
     * @return the rank of the artifact in its planning folder
     */
    public long getRank() {
        return mRank;
    }

    /**
     * @param rank the rank of the artifact in its planning folder
     */
    public void setRank(long rank) {
        mRank = rank;
    }
}
