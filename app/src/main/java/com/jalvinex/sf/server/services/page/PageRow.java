package com.jalvinex.sf.server.services.page;

import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Row of a {@link PageList}: one project page, a folder of the project's pages. The paths are read
 * as strings; the path objects are made from them.
 */
public class PageRow extends FolderRow {

    private static final long serialVersionUID = 6452934712240163418L;

    private boolean mVisible;

    private boolean mFreeform;

    /**
     * @return the page
     */
    @Override
    public PageKey getId() {
        FolderKey id = super.getId();
        if (id == null || id instanceof PageKey) {
            return (PageKey) id;
        }
        return new PageKey(id.getGuid());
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
     * @return the path of the page's project
     */
    public ProjectPath getProjectPath() {
        return new ProjectPath(getProjectPathString());
    }

    /**
     * @return the path of the page's parent folder
     */
    public FolderPath getParentFolderPath() {
        return new FolderPath(getProjectPathString(), getParentFolderPathString());
    }
}
