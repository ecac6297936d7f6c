/*
 * A mutable bean that holds one tracker artifact as a flat set of fields, with plain getters and
 * setters and no checks or derived values. Child artifacts are held as nested SimpleArtifact
 * objects, so one instance can carry a whole tree of artifacts. Unset fields keep Java defaults:
 * null for object fields, 0 for the int counters and efforts, and false for the flags.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SimpleArtifact
{
    private String mId;
    private String mStatus;
    private String mStatusId;
    private String mStatusClass;
    private String mTitle;
    private String mDescription;
    private String mParentId;
    /**
     * The list of children is stored as given, so a tree may nest to any depth; it stays null
     * until setChildArtifacts is called.
     */
    private List<SimpleArtifact> mChildArtifacts;
    private String mTrackerTitle;
    private String mTrackerId;
    private String mTeamId;
    /**
     * A boxed Long, so a rank that was never set reads as null rather than 0, unlike the int
     * effort fields below.
     */
    private Long   mRankId;
    /**
     * Each effort and points value has a matching enabled flag further down; the class does not
     * link them, so a value may be set while its flag is false.
     */
    private int    mEstimatedEffort;
    private int    mRemainingEffort;
    private int    mActualEffort;
    private int    mPoints;
    private String mAssignedTo;
    private String mFolderId;
    private String mTrackerIcon;
    private int    mPriority;
    /**
     * Both permission flags default to false until a setter runs.
     */
    private boolean mCanEdit; 
    private boolean mCanCreateChild; 
    /**
     * Child counts are set separately from mChildArtifacts and are not computed from that list, so
     * they can differ from its size.
     */
    private int mOpenChildren;
    private int mClosedChildren;
    private String mAssignedUser;
    private boolean mEstimatedEffortEnabled;
    private boolean mRemainingEffortEnabled;
    private boolean mActualEffortEnabled;
    private boolean mPointsEnabled;
    /**
     * Unlike the other fields this one has no m prefix; it is still read and written only through
     * getClosedDate and setClosedDate.
     */
    private Date closedDate;

    /**
     * A raw Map with package access, so classes in this package can reach it without the accessors
     * and the compiler checks no key or value types.
     */
    Map mAdditionalFieldDetails; 
    
    public String getId() {
        return mId;
    }
    public void setId(String id) {
        this.mId = id;
    }
    public String getStatus() {
        return mStatus;
    }
    public void setStatusClass(String statusClass) {
        this.mStatusClass = statusClass;
    }
    public String getStatusId() {
        return mStatusId;
    }
    public void setStatusId(String statusId) {
        this.mStatusId = statusId;
    }

    public String getStatusClass() {
        return mStatusClass;
    }
    public void setStatus(String status) {
    	this.mStatus =  status;
    }
    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        this.mTitle = title;
    }
    public String getDescription() {
        return mDescription;
    }
    public void setDescription(String description) {
        this.mDescription = description;
    }
    public String getParentId() {
        return mParentId;
    }
    public void setParentId(String parentId) {
        this.mParentId = parentId;
    }
    
    /**
     * Returns the stored list itself, so a caller that adds or removes entries changes this
     * artifact's children.
     */
    public List<SimpleArtifact> getChildArtifacts() {
        return mChildArtifacts;
    }
    public void setChildArtifacts(List<SimpleArtifact> childArtifacts) {
        this.mChildArtifacts = childArtifacts;
    }
    
    public String getTrackerTitle() {
        return mTrackerTitle;
    }
    public void setTrackerId(String trackerId) {
        this.mTrackerId = trackerId;
    }
    public String getTrackerId() {
        return mTrackerId;
    }
    public void setTeamId(String teamId) {
        this.mTeamId = teamId;
    }
    public String getTeamId() {
        return mTeamId;
    }
    public void setRankId(Long id) {
        this.mRankId = id;
    }
    public Long getRankId() {
        return mRankId;
    }
    public void setTrackerTitle(String trackerTitle) {
        this.mTrackerTitle = trackerTitle;
    }
    public int getEstimatedEffort() {
        return mEstimatedEffort;
    }
    public void setEstimatedEffort(int estimatedEffort) {
        this.mEstimatedEffort = estimatedEffort;
    }
    public int getRemainingEffort() {
        return mRemainingEffort;
    }
    public void setRemainingEffort(int remainingEffort) {
        this.mRemainingEffort = remainingEffort;
    }
    public int getActualEffort() {
        return mActualEffort;
    }
    public void setActualEffort(int actualEffort) {
        this.mActualEffort = actualEffort;
    }
    public int getPoints() {
        return mPoints;
    }
    public void setPoints(int points) {
        this.mPoints = points;
    }
    public String getAssignedTo() {
        return mAssignedTo;
    }
    public void setAssignedTo(String assignedTo) {
        this.mAssignedTo = assignedTo;
    }
    
    public String getFolderId() {
        return mFolderId;
    }
    public void setFolderId(String folderId) {
        this.mFolderId = folderId;
    }
    /**
     * Returns the same raw Map that was set, or null if it was never set.
     */
    public Map getAdditionalFieldDetails() {
        return this.mAdditionalFieldDetails;
    }
    public void setAdditionalFieldDetails(Map additionalFieldDetails) {
        this.mAdditionalFieldDetails = additionalFieldDetails;
    }
    public String getTrackerIcon() {
        return mTrackerIcon;
    }
    public void setTrackerIcon(String trackerIcon) {
        this.mTrackerIcon = trackerIcon;
    }
    public int getPriority() {
        return mPriority;
    }
    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    /**
     * Boolean getters here use the get prefix rather than is, so bean tools that expect isX will
     * not find these properties.
     */
    public boolean getCanEdit() {
        return mCanEdit;
    }
    public void setCanEdit(boolean canEdit) {
        this.mCanEdit = canEdit;
    }

    public boolean getCanCreateChild() {
        return mCanCreateChild;
    }
    public void setCanCreateChild(boolean canCreateChild) {
        this.mCanCreateChild = canCreateChild;
    }

    public String getAssignedUser() {
        return mAssignedUser;
    }
    public void setAssignedUser(String assignedUser) {
        this.mAssignedUser = assignedUser;
    }
    public boolean getEstimatedEffortEnabled() {
        return mEstimatedEffortEnabled;
    }
    public void setEstimatedEffortEnabled(boolean estimatedEffortEnabled) {
        this.mEstimatedEffortEnabled = estimatedEffortEnabled;
    }
    public boolean getRemainingEffortEnabled() {
        return mRemainingEffortEnabled;
    }
    public void setRemainingEffortEnabled(boolean remainingEffortEnabled) {
        this.mRemainingEffortEnabled = remainingEffortEnabled;
    }
    public boolean getActualEffortEnabled() {
        return mActualEffortEnabled;
    }
    public void setActualEffortEnabled(boolean actualEffortEnabled) {
        this.mActualEffortEnabled = actualEffortEnabled;
    }
    public boolean getPointsEnabled() {
        return mPointsEnabled;
    }
    public void setPointsEnabled(boolean pointsEnabled) {
        this.mPointsEnabled = pointsEnabled;
    }

	/**
	 * Returns the stored Date object, so a caller that changes it also changes this artifact's
	 * closed date.
	 */
	public Date getClosedDate() {
		return closedDate;
	}
	public void setClosedDate(Date closedDate) {
		this.closedDate = closedDate;
	}

	public int getClosedChildren() {
		return mClosedChildren;
	}
	public void setClosedChildren(int closedChildren) {
		this.mClosedChildren = closedChildren;
	}
    
    public int getOpenChildren() {
		return mOpenChildren;
	}
	public void setOpenChildren(int openChildren) {
		this.mOpenChildren = openChildren;
	}
}
