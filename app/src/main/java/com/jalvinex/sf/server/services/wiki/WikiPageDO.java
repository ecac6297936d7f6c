package com.jalvinex.sf.server.services.wiki;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageVersionKey;

import java.util.Date;

/**
 * Data object of a wiki page of a project, read at one of its versions: the page's item data and
 * the data of the version, whose text is kept in a stored file.
 */
public class WikiPageDO extends ItemDO {

    private static final long serialVersionUID = -2878685460720835336L;

    private WikiPageVersionKey mVersionId;

    private int mWikiPageVersion;

    private int mLatestVersion;

    private String mVersionComment;

    private String mVersionCreatedBy;

    private Date mDateVersionCreated;

    private GuidKey mFileKey;

    private long mFileSize;

    /**
     * @return the key of the version
     */
    public WikiPageVersionKey getVersionId() {
        return mVersionId;
    }

    /**
     * @param versionId the key of the version
     */
    public void setVersionId(WikiPageVersionKey versionId) {
        mVersionId = versionId;
    }

    /**
     * @return the number of the version
     */
    public int getWikiPageVersion() {
        return mWikiPageVersion;
    }

    /**
     * @param wikiPageVersion the number of the version
     */
    public void setWikiPageVersion(int wikiPageVersion) {
        mWikiPageVersion = wikiPageVersion;
    }

    /**
     * @return the number of the latest version of the page
     */
    public int getLatestVersion() {
        return mLatestVersion;
    }

    /**
     * @param latestVersion the number of the latest version of the page
     */
    public void setLatestVersion(int latestVersion) {
        mLatestVersion = latestVersion;
    }

    public String getVersionComment() {
        return mVersionComment;
    }

    public void setVersionComment(String versionComment) {
        mVersionComment = versionComment;
    }

    /**
     * @return the username of the user who made the version
     */
    public String getVersionCreatedBy() {
        return mVersionCreatedBy;
    }

    /**
     * @param versionCreatedBy the username of the user who made the version
     */
    public void setVersionCreatedBy(String versionCreatedBy) {
        mVersionCreatedBy = versionCreatedBy;
    }

    public Date getDateVersionCreated() {
        return mDateVersionCreated;
    }

    public void setDateVersionCreated(Date dateVersionCreated) {
        mDateVersionCreated = dateVersionCreated;
    }

    /**
     * @return the key of the stored text of the version
     */
    public GuidKey getFileKey() {
        return mFileKey;
    }

    /**
     * @param fileKey the key of the stored text of the version
     */
    public void setFileKey(GuidKey fileKey) {
        mFileKey = fileKey;
    }

    /**
     * @return the size of the text of the version in bytes
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * @param fileSize the size of the text of the version in bytes
     */
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    /**
     * @return the key of the wiki page
     */
    @Override
    public WikiPageKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof WikiPageKey ? (WikiPageKey) id : new WikiPageKey(id.getGuid());
    }
}
