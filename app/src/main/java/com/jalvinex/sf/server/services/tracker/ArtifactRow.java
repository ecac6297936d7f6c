package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Date;

/**
 * One row of an {@link ArtifactList}: the standard fields of an artifact with its tracker, project,
 * planning folder and team. The titles of the planning folder and the team are filled by post
 * processors of the query, the monitoring user by the monitoring check.
 */
public class ArtifactRow extends CustomDataRow {

    private static final long serialVersionUID = 879148865371971580L;

    private ArtifactKey mId;

    private String mTitle;

    private String mName;

    private Integer mVersion;

    private String mDescription;

    private Integer mPriority;

    private String mStatus;

    private FieldValueKey mStatusId;

    private String mStatusClass;

    private String mCategory;

    private String mCustomer;

    private String mArtifactGroup;

    private Integer mEstimatedEffort;

    private Integer mActualEffort;

    private Integer mRemainingEffort;

    private Integer mPoints;

    private Boolean mAutosumming;

    private Boolean mAutoSummingPoints;

    private Date mCloseDate;

    private String mAssignedToUsername;

    private String mAssignedToFullname;

    private String mSubmittedByUsername;

    private String mSubmittedByFullname;

    private Date mSubmittedDate;

    private Date mLastModifiedDate;

    private TrackerKey mFolderId;

    private String mFolderTitle;

    private String mFolderPathString;

    private ProjectKey mProjectId;

    private String mProjectTitle;

    private String mProjectPathString;

    private PlanningFolderKey mPlanningFolderId;

    private String mPlanningFolderTitle;

    private TeamKey mTeamId;

    private String mTeamTitle;

    private UserKey mMonitoringUserId;

    private Float mSearchScore;

    /**
     * @return the artifact
     */
    public ArtifactKey getId() {
        return mId;
    }

    /**
     * @param id the artifact
     */
    public void setId(ArtifactKey id) {
        mId = id;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the name of the artifact item (its id within its tracker path)
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the artifact item (its id within its tracker path)
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the version
     */
    public Integer getVersion() {
        return mVersion;
    }

    /**
     * @param version the version
     */
    public void setVersion(Integer version) {
        mVersion = version;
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
     * @return the priority
     */
    public Integer getPriority() {
        return mPriority;
    }

    /**
     * @param priority the priority
     */
    public void setPriority(Integer priority) {
        mPriority = priority;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the field value of the status
     */
    public FieldValueKey getStatusId() {
        return mStatusId;
    }

    /**
     * @param statusId the field value of the status
     */
    public void setStatusId(FieldValueKey statusId) {
        mStatusId = statusId;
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
    public String getArtifactGroup() {
        return mArtifactGroup;
    }

    /**
     * @param artifactGroup the group
     */
    public void setArtifactGroup(String artifactGroup) {
        mArtifactGroup = artifactGroup;
    }

    /**
     * @return the estimated effort
     */
    public Integer getEstimatedEffort() {
        return mEstimatedEffort;
    }

    /**
     * @param estimatedEffort the estimated effort
     */
    public void setEstimatedEffort(Integer estimatedEffort) {
        mEstimatedEffort = estimatedEffort;
    }

    /**
     * @return the actual effort
     */
    public Integer getActualEffort() {
        return mActualEffort;
    }

    /**
     * @param actualEffort the actual effort
     */
    public void setActualEffort(Integer actualEffort) {
        mActualEffort = actualEffort;
    }

    /**
     * @return the remaining effort
     */
    public Integer getRemainingEffort() {
        return mRemainingEffort;
    }

    /**
     * @param remainingEffort the remaining effort
     */
    public void setRemainingEffort(Integer remainingEffort) {
        mRemainingEffort = remainingEffort;
    }

    /**
     * @return the story points
     */
    public Integer getPoints() {
        return mPoints;
    }

    /**
     * @param points the story points
     */
    public void setPoints(Integer points) {
        mPoints = points;
    }

    /**
     * @return true if the efforts are summed up from the child artifacts
     */
    public Boolean getAutosumming() {
        return mAutosumming;
    }

    /**
     * @param autosumming true if the efforts are summed up from the child artifacts
     */
    public void setAutosumming(Boolean autosumming) {
        mAutosumming = autosumming;
    }

    /**
     * @return true if the points are summed up from the child artifacts
     */
    public Boolean getAutoSummingPoints() {
        return mAutoSummingPoints;
    }

    /**
     * @param autoSummingPoints true if the points are summed up from the child artifacts
     */
    public void setAutoSummingPoints(Boolean autoSummingPoints) {
        mAutoSummingPoints = autoSummingPoints;
    }

    /**
     * @return when the artifact was closed, null while it is open
     */
    public Date getCloseDate() {
        return mCloseDate;
    }

    /**
     * @param closeDate when the artifact was closed, null while it is open
     */
    public void setCloseDate(Date closeDate) {
        mCloseDate = closeDate;
    }

    /**
     * @return the username of the assignee
     */
    public String getAssignedToUsername() {
        return mAssignedToUsername;
    }

    /**
     * @param assignedToUsername the username of the assignee
     */
    public void setAssignedToUsername(String assignedToUsername) {
        mAssignedToUsername = assignedToUsername;
    }

    /**
     * @return the full name of the assignee
     */
    public String getAssignedToFullname() {
        return mAssignedToFullname;
    }

    /**
     * @param assignedToFullname the full name of the assignee
     */
    public void setAssignedToFullname(String assignedToFullname) {
        mAssignedToFullname = assignedToFullname;
    }

    /**
     * @return the username of the submitter
     */
    public String getSubmittedByUsername() {
        return mSubmittedByUsername;
    }

    /**
     * @param submittedByUsername the username of the submitter
     */
    public void setSubmittedByUsername(String submittedByUsername) {
        mSubmittedByUsername = submittedByUsername;
    }

    /**
     * @return the full name of the submitter
     */
    public String getSubmittedByFullname() {
        return mSubmittedByFullname;
    }

    /**
     * @param submittedByFullname the full name of the submitter
     */
    public void setSubmittedByFullname(String submittedByFullname) {
        mSubmittedByFullname = submittedByFullname;
    }

    /**
     * @return when the artifact was submitted
     */
    public Date getSubmittedDate() {
        return mSubmittedDate;
    }

    /**
     * @param submittedDate when the artifact was submitted
     */
    public void setSubmittedDate(Date submittedDate) {
        mSubmittedDate = submittedDate;
    }

    /**
     * @return when the artifact was changed last
     */
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    /**
     * @param lastModifiedDate when the artifact was changed last
     */
    public void setLastModifiedDate(Date lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }

    /**
     * @return the tracker
     */
    public TrackerKey getFolderId() {
        return mFolderId;
    }

    /**
     * @param folderId the tracker
     */
    public void setFolderId(TrackerKey folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the title of the tracker
     */
    public String getFolderTitle() {
        return mFolderTitle;
    }

    /**
     * @param folderTitle the title of the tracker
     */
    public void setFolderTitle(String folderTitle) {
        mFolderTitle = folderTitle;
    }

    /**
     * @return the path of the tracker within its project
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    /**
     * @param folderPathString the path of the tracker within its project
     */
    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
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
     * @return the title of the project
     */
    public String getProjectTitle() {
        return mProjectTitle;
    }

    /**
     * @param projectTitle the title of the project
     */
    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    /**
     * @return the path of the project
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the planning folder, null if none
     */
    public PlanningFolderKey getPlanningFolderId() {
        return mPlanningFolderId;
    }

    /**
     * @param planningFolderId the planning folder, null if none
     */
    public void setPlanningFolderId(PlanningFolderKey planningFolderId) {
        mPlanningFolderId = planningFolderId;
    }

    /**
     * @return the title of the planning folder, filled after the query
     */
    public String getPlanningFolderTitle() {
        return mPlanningFolderTitle;
    }

    /**
     * @param planningFolderTitle the title of the planning folder, filled after the query
     */
    public void setPlanningFolderTitle(String planningFolderTitle) {
        mPlanningFolderTitle = planningFolderTitle;
    }

    /**
     * @return the team, null if none
     */
    public TeamKey getTeamId() {
        return mTeamId;
    }

    /**
     * @param teamId the team, null if none
     */
    public void setTeamId(TeamKey teamId) {
        mTeamId = teamId;
    }

    /**
     * @return the title of the team, filled after the query
     */
    public String getTeamTitle() {
        return mTeamTitle;
    }

    /**
     * @param teamTitle the title of the team, filled after the query
     */
    public void setTeamTitle(String teamTitle) {
        mTeamTitle = teamTitle;
    }

    /**
     * @return the user who monitors the artifact, null if the current user does not
     */
    public UserKey getMonitoringUserId() {
        return mMonitoringUserId;
    }

    /**
     * @param monitoringUserId the user who monitors the artifact, null if the current user does not
     */
    public void setMonitoringUserId(UserKey monitoringUserId) {
        mMonitoringUserId = monitoringUserId;
    }

    /**
     * @return the score of the artifact in a search, null outside searches
     */
    public Float getSearchScore() {
        return mSearchScore;
    }

    /**
     * @param searchScore the score of the artifact in a search, null outside searches
     */
    public void setSearchScore(Float searchScore) {
        mSearchScore = searchScore;
    }

    /**
     * @return the path of the artifact: its tracker path and its name
     */
    public ItemPath getItemPath() {
        if (getProjectPathString() == null || getFolderPathString() == null || getName() == null) {
            return null;
        }
        return new ItemPath(getProjectPathString(), getFolderPathString(), getName());
    }
}
