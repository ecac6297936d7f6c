package com.galroto.ctf.saturn.client.apps.frs;

/**
 * ReleaseDetail holds the attributes of a release.
 * 
 */
public class ReleaseDetail {

    /** release id */
    private String mReleaseId;

    /** release name */
    private String mReleaseName;

    /** release path */
    private String mReleasePath;

    /** Get method for Release Id */
    public String getReleaseId() {
        // This is the GUID of the release row's id, not the id object itself.
        return mReleaseId;
    }

    /** Set method for Release Id */
    public void setReleaseId(String releaseId) {
        mReleaseId = releaseId;
    }

    /** Get method for Release name */
    public String getReleaseName() {
        return mReleaseName;
    }

    /** Set method for Release name */
    public void setReleaseName(String releaseName) {
        mReleaseName = releaseName;
    }

    /** Get method for Release path */
    public String getReleasePath() {
        // This is taken from the row's path string as the service returns it.
        return mReleasePath;
    }

    /** Set method for Release path */
    public void setReleasePath(String releasePath) {
        mReleasePath = releasePath;
    }
}
