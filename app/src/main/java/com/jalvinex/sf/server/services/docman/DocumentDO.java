package com.jalvinex.sf.server.services.docman;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Data object of a document: an item of a document folder, seen in one of its versions. Besides the
 * item properties it has those of the document (description, locale, lock, download settings, tags,
 * flexible fields) and those of the version (number, status, comment, creator and date, and the
 * content: a stored file with its name, type and size, or a URL).
 */
public class DocumentDO extends ItemDO {

    private static final long serialVersionUID = 3809380916293387187L;

    private String mDescription;

    private Locale mLocale;

    private String mLockedBy;

    private boolean mAllowForceUnlock;

    private boolean mDownloadRestricted;

    private int mCurrentVersion;

    private int mLatestVersion;

    private int mDocumentVersion;

    private DocumentVersionKey mVersionId;

    private String mStatus;

    private String mVersionComment;

    private String mVersionCreatedBy;

    private Date mDateVersionCreated;

    private GuidKey mFileKey;

    private String mFileName;

    private String mMimeType;

    private long mFileSize;

    private String mFileUrl;

    private ValueMap mFlexFields;

    private Set<String> mTagIds;

    private Map<String, String> mTagIdNameMap;

    /**
     * @return the key of the document
     */
    @Override
    public DocumentKey key() {
        ObjectKey id = getId();
        return id == null || id instanceof DocumentKey ? (DocumentKey) id
            : new DocumentKey(id.getGuid());
    }

    /**
     * @return the description of the document
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the document
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the locale of the document
     */
    public Locale getLocale() {
        return mLocale;
    }

    /**
     * @param locale the locale of the document
     */
    public void setLocale(Locale locale) {
        mLocale = locale;
    }

    /**
     * @return the username of the user who locked the document, null if it is not locked
     */
    public String getLockedBy() {
        return mLockedBy;
    }

    /**
     * @param lockedBy the username of the user who locked the document, null if it is not locked
     */
    public void setLockedBy(String lockedBy) {
        mLockedBy = lockedBy;
    }

    /**
     * @return true if users other than the locker may unlock the document
     */
    public boolean getAllowForceUnlock() {
        return mAllowForceUnlock;
    }

    /**
     * @param allowForceUnlock true if users other than the locker may unlock the document
     */
    public void setAllowForceUnlock(boolean allowForceUnlock) {
        mAllowForceUnlock = allowForceUnlock;
    }

    /**
     * @return true if only users with the download permission may download the document
     */
    public boolean getDownloadRestricted() {
        return mDownloadRestricted;
    }

    /**
     * @param downloadRestricted true if only users with the download permission may download the
     *        document
     */
    public void setDownloadRestricted(boolean downloadRestricted) {
        mDownloadRestricted = downloadRestricted;
    }

    /**
     * @return the number of the current (active) version
     */
    public int getCurrentVersion() {
        return mCurrentVersion;
    }

    /**
     * @param currentVersion the number of the current (active) version
     */
    public void setCurrentVersion(int currentVersion) {
        mCurrentVersion = currentVersion;
    }

    /**
     * @return the number of the latest version
     */
    public int getLatestVersion() {
        return mLatestVersion;
    }

    /**
     * @param latestVersion the number of the latest version
     */
    public void setLatestVersion(int latestVersion) {
        mLatestVersion = latestVersion;
    }

    /**
     * @return the number of the version this data object shows
     */
    public int getDocumentVersion() {
        return mDocumentVersion;
    }

    /**
     * @param documentVersion the number of the version this data object shows
     */
    public void setDocumentVersion(int documentVersion) {
        mDocumentVersion = documentVersion;
    }

    /**
     * @return the key of the version this data object shows
     */
    public DocumentVersionKey getVersionId() {
        return mVersionId;
    }

    /**
     * @param versionId the key of the version this data object shows
     */
    public void setVersionId(DocumentVersionKey versionId) {
        mVersionId = versionId;
    }

    /**
     * @return the status of the version
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the version
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the comment of the version
     */
    public String getVersionComment() {
        return mVersionComment;
    }

    /**
     * @param versionComment the comment of the version
     */
    public void setVersionComment(String versionComment) {
        mVersionComment = versionComment;
    }

    /**
     * @return the username of the user who created the version
     */
    public String getVersionCreatedBy() {
        return mVersionCreatedBy;
    }

    /**
     * @param versionCreatedBy the username of the user who created the version
     */
    public void setVersionCreatedBy(String versionCreatedBy) {
        mVersionCreatedBy = versionCreatedBy;
    }

    /**
     * @return when the version was created
     */
    public Date getDateVersionCreated() {
        return mDateVersionCreated;
    }

    /**
     * @param dateVersionCreated when the version was created
     */
    public void setDateVersionCreated(Date dateVersionCreated) {
        mDateVersionCreated = dateVersionCreated;
    }

    /**
     * @return the key of the raw file of the version, null for a URL
     */
    public GuidKey getFileKey() {
        return mFileKey;
    }

    /**
     * @param fileKey the key of the raw file of the version, null for a URL
     */
    public void setFileKey(GuidKey fileKey) {
        mFileKey = fileKey;
    }

    /**
     * @return the name of the file of the version
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * @param fileName the name of the file of the version
     */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * @return the MIME type of the file of the version
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * @param mimeType the MIME type of the file of the version
     */
    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    /**
     * @return the size of the file of the version in bytes
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * @param fileSize the size of the file of the version in bytes
     */
    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    /**
     * @return the URL of the version, null for a file
     */
    public String getFileUrl() {
        return mFileUrl;
    }

    /**
     * @param fileUrl the URL of the version, null for a file
     */
    public void setFileUrl(String fileUrl) {
        mFileUrl = fileUrl;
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
     * @return the ids of the tags of the document
     */
    public Set<String> getTagIds() {
        return mTagIds;
    }

    /**
     * @param tagIds the ids of the tags of the document
     */
    public void setTagIds(Set<String> tagIds) {
        mTagIds = tagIds;
    }

    /**
     * @return the names of the tags of the document, by tag id
     */
    public Map<String, String> getTagIdNameMap() {
        return mTagIdNameMap;
    }

    /**
     * @param tagIdNameMap the names of the tags of the document, by tag id
     */
    public void setTagIdNameMap(Map<String, String> tagIdNameMap) {
        mTagIdNameMap = tagIdNameMap;
    }
}
