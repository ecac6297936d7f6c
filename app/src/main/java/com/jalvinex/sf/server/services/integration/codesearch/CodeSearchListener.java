package com.jalvinex.sf.server.services.integration.codesearch;

import com.jalvinex.sf.common.SfSoapFault;

/**
 * This class contains dummy code search methods that provide no operation
 */
public class CodeSearchListener {

    /**
     * This method checks whether the given project exists
     *
     * @param projectId    id of the project
     * @param repositoryId id of the repository
     * @return true is exists, false otherwise
     * @throws SfSoapFault
     */
    public boolean checkProjectExists(String projectId, String repositoryId) throws SfSoapFault {
        // No lookup is made, so every project reports as absent whatever ids are given.
        return false;
    }

    /**
     * This method checks the code search server status
     *
     * @param projectId    id of the project
     * @param repositoryId id of the repository
     * @return server code search status
     * @throws SfSoapFault
     */
    public String getProjectStatus(String projectId, String repositoryId) throws SfSoapFault {
        // Callers get null rather than a status string and must handle a missing status.
        return null;
    }

    /**
     * This method will create an index in space integrated in code search
     *
     * @param username     name of the user
     * @param repositoryId id of the source code repository to index
     * @return the key of the indexed project
     * @throws SfSoapFault
     */
    public Long createProject(String username, String repositoryId) throws SfSoapFault {
        // No index is created; the key returned is always 0, never null.
        return 0L;
    }

    /**
     * This method deletes projects on the code search index
     *
     * @param username     name of the user
     * @param repositoryId id of the repository to delete
     */
    public void deleteProject(String username, String repositoryId) throws SfSoapFault {
    }
}
