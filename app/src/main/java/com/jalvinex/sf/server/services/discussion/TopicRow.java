package com.jalvinex.sf.server.services.discussion;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TopicKey;

/**
 * One row of a {@link TopicList}: a topic with its forum and project.
 */
public class TopicRow extends CustomDataRow {

    private static final long serialVersionUID = -408731097656886071L;

    private TopicKey mId;

    private String mTitle;

    private String mDescription;

    private FolderKey mParentFolderId;

    private String mParentFolderPathString;

    private String mForumTitle;

    private ProjectKey mProjectId;

    private String mProjectTitle;

    private String mProjectPathString;

    /**
     * @return the topic
     */
    public TopicKey getId() {
        return mId;
    }

    /**
     * @param id the topic
     */
    public void setId(TopicKey id) {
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
     * @return the forum
     */
    public FolderKey getParentFolderId() {
        return mParentFolderId;
    }

    /**
     * @param parentFolderId the forum
     */
    public void setParentFolderId(FolderKey parentFolderId) {
        mParentFolderId = parentFolderId;
    }

    /**
     * @return the path of the forum within its project
     */
    public String getParentFolderPathString() {
        return mParentFolderPathString;
    }

    /**
     * @param parentFolderPathString the path of the forum within its project
     */
    public void setParentFolderPathString(String parentFolderPathString) {
        mParentFolderPathString = parentFolderPathString;
    }

    /**
     * @return the title of the forum
     */
    public String getForumTitle() {
        return mForumTitle;
    }

    /**
     * @param forumTitle the title of the forum
     */
    public void setForumTitle(String forumTitle) {
        mForumTitle = forumTitle;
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
}
