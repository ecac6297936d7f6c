package com.jalvinex.sf.server.integration.scm.cvsadapter;

import com.jalvinex.sf.server.types.RepositoryKey;

/**
 * The operations particular to the adapter of a CVS server: the status of the users' accounts and
 * the access level of each repository, which the CVS server keeps.
 */
public interface CvsAdapterIF {

    /**
     * Sets the status of accounts on the CVS server.
     *
     * @param usernames the users
     * @param statuses the status of each user, in the order of the users
     */
    void setUsersStatus(String[] usernames, String[] statuses);

    /**
     * Sets the access level of a repository on the CVS server.
     *
     * @param repositoryDirectory the directory of the repository
     * @param repositoryId the repository
     * @param level the access level
     */
    void setRepositoryAccessLevel(String repositoryDirectory, RepositoryKey repositoryId, Integer level);

    /**
     * @param repositoryKey a repository
     * @param repositoryDirectory the directory of the repository
     * @return the access level of the repository on the CVS server
     */
    Integer getAccessLevel(RepositoryKey repositoryKey, String repositoryDirectory);
}
