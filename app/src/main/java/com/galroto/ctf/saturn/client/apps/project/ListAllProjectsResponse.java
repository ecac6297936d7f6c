/*
 * Holds one page of project summaries together with the count of all matching projects before
 * paging.
 */
package com.galroto.ctf.saturn.client.apps.project;

import java.util.List;

public class ListAllProjectsResponse {

    List<ProjectInfo> mProjects;

    int mCount;

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public void setProjects(List<ProjectInfo> projects) {
        mProjects = projects;

    }

    public List<ProjectInfo> getProjects() {
        return mProjects;
    }

}
