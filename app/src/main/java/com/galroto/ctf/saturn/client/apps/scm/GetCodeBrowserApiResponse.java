/*
 * Holds a response type together with the API endpoint, repository type, directory and id, all as
 * plain strings, for a code-browser call.
 */
package com.galroto.ctf.saturn.client.apps.scm;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

public class GetCodeBrowserApiResponse {
    /**
     * Uses the same ReportsResponseType values as the other responses here. Each field is null
     * until its setter is called, and the setters store the given value without checks.
     */
    private ReportsResponseType mReponseType;

    private String mApiEndpoint;

    private String mRepositoryType;

    private String mRepositoryDirectory;

    private String mRepositoryId;

    public String getApiEndpoint() {
        return mApiEndpoint;
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.mApiEndpoint = apiEndpoint;
    }

    public String getRepositoryType() {
        return mRepositoryType;
    }

    public void setRepositoryType(String repositoryType) {
        mRepositoryType = repositoryType;
    }

    public String getRepositoryDirectory() {
        return mRepositoryDirectory;
    }

    public void setRepositoryDirectory(String repositoryDirectory) {
        mRepositoryDirectory = repositoryDirectory;
    }

    public String getRepositoryId() {
        return mRepositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        mRepositoryId = repositoryId;
    }

    public ReportsResponseType getReponseType() {
        return mReponseType;
    }

    public void setReponseType(ReportsResponseType reponseType) {
        mReponseType = reponseType;
    }

}
