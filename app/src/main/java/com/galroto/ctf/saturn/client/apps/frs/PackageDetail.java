package com.galroto.ctf.saturn.client.apps.frs;

/**
 * PackageDetail holds the attributes of a package.
 * 
 */
public class PackageDetail {

    /** package id */
    private String mPackageId;

    /** package name */
    private String mPackageName;

    /** package folder path */
    private String mFolderPath;

    /** Get method for Package Id */
    public String getPackageId() {
        return mPackageId;
    }

    /** Set method for Package Id */
    public void setPackageId(String packageId) {
        mPackageId = packageId;
    }

    /** Get method for Package name */
    public String getPackageName() {
        return mPackageName;
    }

    /** Set method for Package name */
    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    /** Get method for Package folder path */
    public String getFolderPath() {
        return mFolderPath;
    }

    /** Set method for Package folder path */
    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }
}
