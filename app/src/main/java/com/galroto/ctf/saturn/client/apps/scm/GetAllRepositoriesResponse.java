/*
 * Holds the result of GetAllRepositories: a response type and a list of pairs, each a project with
 * its repositories.
 */
package com.galroto.ctf.saturn.client.apps.scm;

import com.galroto.ctf.base.util.Pair;
import com.galroto.ctf.saturn.client.apps.project.ProjectDetail;
import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.List;

public class GetAllRepositoriesResponse {

    /**
     * Set only on Success, in the project list's order. For InSufficientPermission or Error it
     * stays null, and a project without repositories has an empty list, not null.
     */
    private List<Pair<ProjectDetail, List<RepositorySummary>>> mAllRepositoryList;

    private ReportsResponseType mResponseType;

    public List<Pair<ProjectDetail, List<RepositorySummary>>> getAllRepositoryList() {
        return mAllRepositoryList;
    }

    public void setAllRepositoryList(List<Pair<ProjectDetail, List<RepositorySummary>>> allRepositoryList) {
        mAllRepositoryList = allRepositoryList;
    }

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }
}
