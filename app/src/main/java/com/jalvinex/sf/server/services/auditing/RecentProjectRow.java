package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.ProjectKey;

/**
 * A project a user accessed recently: its id, title and path.
 */
public class RecentProjectRow extends DataRow {

    private static final long serialVersionUID = 7361048245003367409L;

    private ProjectKey mId;
    private String mTitle;
    private String mProjectPathString;

    public ProjectKey getId() {
        return mId;
    }

    public void setId(ProjectKey id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the path of the project, e.g. "projects.my_project"
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }
}
