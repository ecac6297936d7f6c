package com.jalvinex.sf.server.services.page;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Row of a {@link PageList}: one project page. The paths are read as strings; the path objects
 * are made from them.
 */
public class PageRow extends CustomDataRow {

    private static final long serialVersionUID = 6452934712240163418L;

    private PageKey mId;

    private String mTitle;

    private boolean mVisible;

    private boolean mFreeform;

    private String mPathString;

    private String mProjectPathString;

    private FolderKey mParentFolderId;

    private String mParentFolderPathString;

    public PageKey getId() {
        return mId;
    }

    public void setId(PageKey id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return true if the page is shown in the project's navigation
     */
    public boolean getVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * @return true if the components of the page are laid out freely
     */
    public boolean getFreeform() {
        return mFreeform;
    }

    public void setFreeform(boolean freeform) {
        mFreeform = freeform;
    }

    /**
     * @return the folder path of the page within its project
     */
    public String getPathString() {
        return mPathString;
    }

    public void setPathString(String pathString) {
        mPathString = pathString;
    }

    /**
     * @return the path of the page's project
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    public FolderKey getParentFolderId() {
        return mParentFolderId;
    }

    public void setParentFolderId(FolderKey parentFolderId) {
        mParentFolderId = parentFolderId;
    }

    /**
     * @return the folder path of the page's parent within its project
     */
    public String getParentFolderPathString() {
        return mParentFolderPathString;
    }

    public void setParentFolderPathString(String parentFolderPathString) {
        mParentFolderPathString = parentFolderPathString;
    }

    /**
     * @return the path of the page's project
     */
    public ProjectPath getProjectPath() {
        return new ProjectPath(mProjectPathString);
    }

    /**
     * @return the path of the page
     */
    public FolderPath getPath() {
        return new FolderPath(mProjectPathString, mPathString);
    }

    /**
     * @return the path of the page's parent folder
     */
    public FolderPath getParentFolderPath() {
        return new FolderPath(mProjectPathString, mParentFolderPathString);
    }
}
