package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Date;

/**
 * One row of a {@link TaskList}: a task with its task group, project, creator and assignee.
 */
public class TaskRow extends CustomDataRow {

    private static final long serialVersionUID = -2912278655303440512L;

    private TaskKey mId;

    private String mName;

    private String mTitle;

    private String mDescription;

    private String mStatus;

    private Integer mPriority;

    private Integer mEstimatedHours;

    private Integer mRequiredHours;

    private Date mStartDate;

    private Date mEndDate;

    private boolean mIncludeWeekends;

    private String mAssignedToUsername;

    private String mAssignedToFullName;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    private String mAccomplished;

    private String mPlanned;

    private String mIssues;

    private Integer mVersion;

    private FolderKey mFolderId;

    private String mFolderPath;

    private String mFolderTitle;

    private FolderKey mParentFolderId;

    private ProjectKey mProjectId;

    private String mProjectPath;

    private String mProjectTitle;

    private UserKey mMonitoringUserId;

    private Float mSearchScore;

    /**
     * @return the task
     */
    public TaskKey getId() {
        return mId;
    }

    /**
     * @param id the task
     */
    public void setId(TaskKey id) {
        mId = id;
    }

    /**
     * @return the name of the task item
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the task item
     */
    public void setName(String name) {
        mName = name;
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
     * @return the estimated hours
     */
    public Integer getEstimatedHours() {
        return mEstimatedHours;
    }

    /**
     * @param estimatedHours the estimated hours
     */
    public void setEstimatedHours(Integer estimatedHours) {
        mEstimatedHours = estimatedHours;
    }

    /**
     * @return the hours still required
     */
    public Integer getRequiredHours() {
        return mRequiredHours;
    }

    /**
     * @param requiredHours the hours still required
     */
    public void setRequiredHours(Integer requiredHours) {
        mRequiredHours = requiredHours;
    }

    /**
     * @return the start date
     */
    public Date getStartDate() {
        return mStartDate;
    }

    /**
     * @param startDate the start date
     */
    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    /**
     * @return the end date
     */
    public Date getEndDate() {
        return mEndDate;
    }

    /**
     * @param endDate the end date
     */
    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    /**
     * @return true if the dates may fall on weekends
     */
    public boolean getIncludeWeekends() {
        return mIncludeWeekends;
    }

    /**
     * @param includeWeekends true if the dates may fall on weekends
     */
    public void setIncludeWeekends(boolean includeWeekends) {
        mIncludeWeekends = includeWeekends;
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
    public String getAssignedToFullName() {
        return mAssignedToFullName;
    }

    /**
     * @param assignedToFullName the full name of the assignee
     */
    public void setAssignedToFullName(String assignedToFullName) {
        mAssignedToFullName = assignedToFullName;
    }

    /**
     * @return the username of the creator
     */
    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    /**
     * @param createdByUsername the username of the creator
     */
    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }

    /**
     * @return the full name of the creator
     */
    public String getCreatedByFullName() {
        return mCreatedByFullName;
    }

    /**
     * @param createdByFullName the full name of the creator
     */
    public void setCreatedByFullName(String createdByFullName) {
        mCreatedByFullName = createdByFullName;
    }

    /**
     * @return what was accomplished
     */
    public String getAccomplished() {
        return mAccomplished;
    }

    /**
     * @param accomplished what was accomplished
     */
    public void setAccomplished(String accomplished) {
        mAccomplished = accomplished;
    }

    /**
     * @return what is planned
     */
    public String getPlanned() {
        return mPlanned;
    }

    /**
     * @param planned what is planned
     */
    public void setPlanned(String planned) {
        mPlanned = planned;
    }

    /**
     * @return the open issues
     */
    public String getIssues() {
        return mIssues;
    }

    /**
     * @param issues the open issues
     */
    public void setIssues(String issues) {
        mIssues = issues;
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
     * @return the task group
     */
    public FolderKey getFolderId() {
        return mFolderId;
    }

    /**
     * @param folderId the task group
     */
    public void setFolderId(FolderKey folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the path of the task group within its project
     */
    public String getFolderPath() {
        return mFolderPath;
    }

    /**
     * @param folderPath the path of the task group within its project
     */
    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    /**
     * @return the title of the task group
     */
    public String getFolderTitle() {
        return mFolderTitle;
    }

    /**
     * @param folderTitle the title of the task group
     */
    public void setFolderTitle(String folderTitle) {
        mFolderTitle = folderTitle;
    }

    /**
     * @return the parent of the task group
     */
    public FolderKey getParentFolderId() {
        return mParentFolderId;
    }

    /**
     * @param parentFolderId the parent of the task group
     */
    public void setParentFolderId(FolderKey parentFolderId) {
        mParentFolderId = parentFolderId;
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
     * @return the path of the project
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the path of the project
     */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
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
     * @return the user who monitors the task, null if the current user does not
     */
    public UserKey getMonitoringUserId() {
        return mMonitoringUserId;
    }

    /**
     * @param monitoringUserId the user who monitors the task, null if the current user does not
     */
    public void setMonitoringUserId(UserKey monitoringUserId) {
        mMonitoringUserId = monitoringUserId;
    }

    /**
     * @return the score of the task in a search, null outside searches
     */
    public Float getSearchScore() {
        return mSearchScore;
    }

    /**
     * @param searchScore the score of the task in a search, null outside searches
     */
    public void setSearchScore(Float searchScore) {
        mSearchScore = searchScore;
    }

    /**
     * @return the path of the task, null if its paths were not selected
     */
    public ItemPath getItemPath() {
        if (getProjectPath() == null || getFolderPath() == null || getName() == null) {
            return null;
        }
        return new ItemPath(getProjectPath(), getFolderPath(), getName());
    }
}
