/*
 * Holds one changed file version as five strings: the same values as ScmFileRow, without its file
 * key and commit key. The accessors store and return them unchecked.
 */
package com.jalvinex.sf.server.services.scm;

import java.io.Serializable;

/**
 * A file version changed by a commit, as handed to integrated applications over SOAP.
 */
public class ScmFileDO implements Serializable {

    private static final long serialVersionUID = 1012258605568254610L;

    private String mFileName;

    private String mVersion;

    private String mStatus;

    /**
     * Together with mRefVersion, this names the file and version this one was copied or renamed
     * from, as in ScmFileRow; both may be null.
     */
    private String mRefFileName;

    private String mRefVersion;

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getRefFileName() {
        return mRefFileName;
    }

    public void setRefFileName(String refFileName) {
        mRefFileName = refFileName;
    }

    public String getRefVersion() {
        return mRefVersion;
    }

    public void setRefVersion(String refVersion) {
        mRefVersion = refVersion;
    }
}
