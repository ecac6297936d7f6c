/*
 * Holds the result of GetRepositoryList: a response type and, only on Success, the project's
 * repository summaries. Otherwise the list stays null.
 */
package com.galroto.ctf.saturn.client.apps.scm;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.List;

public class GetRepositoryResponse {

    private ReportsResponseType mReponseType;
    private List<RepositorySummary> mRepositoryList;

    public List<RepositorySummary> getRepositoryList() {
        return mRepositoryList;
    }

    public void setRepositoryList(List<RepositorySummary> repositoryList) {
        mRepositoryList = repositoryList;
    }

    public ReportsResponseType getReponseType() {
        return mReponseType;
    }

    public void setReponseType(ReportsResponseType reponseType) {
        mReponseType = reponseType;
    }
}
