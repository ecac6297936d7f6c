/*
 * Holds one commit of a CommitList as a bean with one read-write property per column. The property
 * names match the member names that CommitList.getBaseQuery selects, from id through
 * commitMessage. The members "deleted" and "folderDeleted" are only restricted on and have no
 * property here, and the search score has no member in that query. Setters store values as given,
 * with no checks, so any property may be null.
 */
package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Date;

/**
 * Row of a {@link CommitList}: one commit.
 */
public class CommitRow extends CustomDataRow {

    private static final long serialVersionUID = 3345085870517174209L;

    /**
     * The commit's key, read from the "id" member of the commit table.
     */
    private CommitKey mId;

    private String mProjectPathString;

    private String mProjectTitle;

    /**
     * The key of the project that owns the commit's repository folder, read alongside its path and
     * title.
     */
    private ProjectKey mProjectId;

    private String mFolderPathString;

    /**
     * The name and title below come from the commit's item, not from the commit table.
     */
    private String mName;

    private String mTitle;

    private String mCreatedBy;

    /**
     * The committer's full name, read from the same user as the created-by username.
     */
    private String mCreatedByFullname;

    private Date mDateCreated;

    /**
     * Username of whoever last modified the commit's item. Besides the id, the commit message is
     * the only column read from the commit table itself.
     */
    private String mLastModifiedBy;

    private Date mDateLastModified;

    private String mCommitMessage;

    /**
     * A boxed Float so that rows outside searches can hold null.
     */
    private Float mSearchScore;

    public CommitKey getId() {
        return mId;
    }

    public void setId(CommitKey id) {
        mId = id;
    }

    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    public String getProjectTitle() {
        return mProjectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    public ProjectKey getProjectId() {
        return mProjectId;
    }

    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the folder path of the commit's repository
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    /**
     * @param folderPathString the folder path of the commit's repository
     */
    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the username of the committer
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    /**
     * @param createdBy the username of the committer
     */
    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public String getCreatedByFullname() {
        return mCreatedByFullname;
    }

    public void setCreatedByFullname(String createdByFullname) {
        mCreatedByFullname = createdByFullname;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getLastModifiedBy() {
        return mLastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        mLastModifiedBy = lastModifiedBy;
    }

    public Date getDateLastModified() {
        return mDateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }

    public String getCommitMessage() {
        return mCommitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        mCommitMessage = commitMessage;
    }

    /**
     * @return the score of the commit in a search, null outside searches
     */
    public Float getSearchScore() {
        return mSearchScore;
    }

    /**
     * @param searchScore the score of the commit in a search, null outside searches
     */
    public void setSearchScore(Float searchScore) {
        mSearchScore = searchScore;
    }
}
