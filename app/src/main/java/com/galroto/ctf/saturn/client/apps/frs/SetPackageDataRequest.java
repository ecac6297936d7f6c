package com.galroto.ctf.saturn.client.apps.frs;

import javax.enterprise.context.Dependent;

/**
 * Request object for SetPackageData command
 * 
 */
@Dependent
public class SetPackageDataRequest {
    /** title of the package that have to be updated */
    private String mTitle;

    /** description of the package that have to be updated */
    private String mDescription;

    /** isPublished flag of the package that have to be updated */
    private boolean mPublished;

    /** projectPath of the package */
    private String mProjectPath;

    /** folderPath of the package */
    private String mFolderPath;

    /** frsPath path in StringFormat of the package */
    private String mFrsPath;

    /** version of package */
    private int mVersion;

    /** Getter */
    public String getTitle() {
        return mTitle;
    }

    /** Setter */
    public void setTitle(String title) {
        mTitle = title;
    }

    /** Getter */
    public String getDescription() {
        return mDescription;
    }

    /** Setter */
    public void setDescription(String description) {
        mDescription = description;
    }

    /** Getter */
    public boolean getPublished() {
        // This defaults to false, and SetPackageData always copies it, so leaving it unset
        // unpublishes the package.
        return mPublished;
    }

    /** Setter */
    public void setPublished(boolean isPublished) {
        mPublished = isPublished;
    }

    /** Getter */
    public String getProjectPath() {
        // Together, projectPath and folderPath build the FolderPath that locates the package.
        return mProjectPath;
    }

    /** Setter */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    /** Getter */
    public String getFolderPath() {
        return mFolderPath;
    }

    /** Setter */
    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    /** Getter */
    public int getVersion() {
        // This defaults to 0 and is always written onto the package before saving.
        return mVersion;
    }

    /** Setter */
    public void setVersion(int version) {
        mVersion = version;
    }

    /** Getter */
    public String getFrsPath() {
        // Only the permission check reads frsPath; it is not used to find the package.
        return mFrsPath;
    }

    /** Setter */
    public void setFrsPath(String frsPath) {
        mFrsPath = frsPath;
    }

}
