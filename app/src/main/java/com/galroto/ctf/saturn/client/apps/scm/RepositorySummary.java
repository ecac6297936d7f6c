/*
 * Holds the id, path, name and owning project name of one repository, filled from service rows by
 * GetRepositoryList and GetAllRepositories. GetAllRepositories also uses the project name as its
 * grouping key, matching it exactly against project titles.
 */
package com.galroto.ctf.saturn.client.apps.scm;

public class RepositorySummary {

    private String mRepositoryId;
    private String mRepositoryPath;
    private String mRepositoryName;
    private String mProjectName;

    public String getRepositoryId() {
        return mRepositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        mRepositoryId = repositoryId;
    }

    public String getRepositoryPath() {
        return mRepositoryPath;
    }

    public void setRepositoryPath(String repositoryPath) {
        mRepositoryPath = repositoryPath;
    }

    public String getRepositoryName() {
        return mRepositoryName;
    }

    public void setRepositoryName(String repositoryName) {
        mRepositoryName = repositoryName;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }
}
