package com.jalvinex.sf.server.integration.codesearch;

import com.jalvinex.sf.server.services.core.CustomDataRow;

import java.util.List;

/**
 * Row of a {@link CodeSearchDataList}: a file whose code matched a search, with the excerpts that
 * matched, and its copies (the same file at other paths) in the same repository.
 */
public class CodeSearchDataRow extends CustomDataRow {

    private static final long serialVersionUID = -1554827381582157754L;

    private String mFileName;

    private List<String> mFileLocations;

    private List<String> mSnippet;

    private String mScmAdapterName;

    private String mRepositoryPath;

    private String mProjectPath;

    private String mProjectName;

    /**
     * @return the name of the file
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * @param fileName the name of the file
     */
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * @return the paths of the file and of its copies on the SCM server
     */
    public List<String> getFileLocations() {
        return mFileLocations;
    }

    /**
     * @param fileLocations the paths of the file and of its copies on the SCM server
     */
    public void setFileLocations(List<String> fileLocations) {
        mFileLocations = fileLocations;
    }

    /**
     * @return the excerpts of the file that matched
     */
    public List<String> getSnippet() {
        return mSnippet;
    }

    /**
     * @param snippet the excerpts of the file that matched
     */
    public void setSnippet(List<String> snippet) {
        mSnippet = snippet;
    }

    /**
     * @return the adapter of the repository's system
     */
    public String getScmAdapterName() {
        return mScmAdapterName;
    }

    /**
     * @param scmAdapterName the adapter of the repository's system
     */
    public void setScmAdapterName(String scmAdapterName) {
        mScmAdapterName = scmAdapterName;
    }

    /**
     * @return the path of the repository
     */
    public String getRepositoryPath() {
        return mRepositoryPath;
    }

    /**
     * @param repositoryPath the path of the repository
     */
    public void setRepositoryPath(String repositoryPath) {
        mRepositoryPath = repositoryPath;
    }

    /**
     * @return the path of the repository's project
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the path of the repository's project
     */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    /**
     * @return the title of the repository's project
     */
    public String getProjectName() {
        return mProjectName;
    }

    /**
     * @param projectName the title of the repository's project
     */
    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }
}
