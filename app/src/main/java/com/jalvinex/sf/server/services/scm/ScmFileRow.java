package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.ScmFileKey;

/**
 * Row of a {@link ScmFileList}: a version of a file that a commit changed. A renamed or copied
 * file names the file and version it came from.
 */
public class ScmFileRow extends CustomDataRow {

    private static final long serialVersionUID = 3971881289830397197L;

    private ScmFileKey mId;

    private CommitKey mCommitId;

    private String mFilename;

    private String mVersion;

    private String mStatus;

    private String mRefFilename;

    private String mRefVersion;

    /**
     * @return the key of the file
     */
    public ScmFileKey getId() {
        return mId;
    }

    /**
     * @param id the key of the file
     */
    public void setId(ScmFileKey id) {
        mId = id;
    }

    public CommitKey getCommitId() {
        return mCommitId;
    }

    public void setCommitId(CommitKey commitId) {
        mCommitId = commitId;
    }

    /**
     * @return the path of the file in its repository
     */
    public String getFilename() {
        return mFilename;
    }

    /**
     * @param filename the path of the file in its repository
     */
    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    /**
     * @return how the commit changed the file
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status how the commit changed the file
     */
    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * @return the file this one was copied from, or null
     */
    public String getRefFilename() {
        return mRefFilename;
    }

    /**
     * @param refFilename the file this one was copied from, or null
     */
    public void setRefFilename(String refFilename) {
        mRefFilename = refFilename;
    }

    /**
     * @return the version of the file this one was copied from, or null
     */
    public String getRefVersion() {
        return mRefVersion;
    }

    /**
     * @param refVersion the version of the file this one was copied from, or null
     */
    public void setRefVersion(String refVersion) {
        mRefVersion = refVersion;
    }
}
