package com.galroto.ctf.saturn.client.apps.project;

import java.util.List;

/**
 * Result of ListProjectsForTemplate: the projects made from the template and their number.
 */
public class ListProjectsForTemplateResponse {

    private List<ProjectInfo> mProjectList;

    private int mProjectCount;

    public List<ProjectInfo> getProjectList() {
        return mProjectList;
    }

    public void setProjectList(List<ProjectInfo> projectList) {
        mProjectList = projectList;
    }

    public int getProjectCount() {
        return mProjectCount;
    }

    public void setProjectCount(int projectCount) {
        mProjectCount = projectCount;
    }
}
