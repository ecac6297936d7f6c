package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.types.NamedValues;

/**
 * Data object of an external SCM system. Each kind of SCM system tells how its repositories are
 * checked out and connected to.
 */
public abstract class ScmSystemDO extends ExternalSystemDO {

    private static final long serialVersionUID = -6155669744096709911L;

    /** The adapter parameter holding the host of the SCM server. */
    private static final String HOST_NAME_PARAM = "HostName";

    /** The adapter parameter holding the directory of the repositories on the SCM server. */
    private static final String REPOSITORY_ROOT_PATH_PARAM = "RepositoryRootPath";

    /**
     * @return the host of the SCM server, or null if it is not set
     */
    public String getHostName() {
        return getAdapterParam(HOST_NAME_PARAM);
    }

    /**
     * @return the directory of the repositories on the SCM server, or null if it is not set
     */
    public String getRepositoryRootPath() {
        return getAdapterParam(REPOSITORY_ROOT_PATH_PARAM);
    }

    /**
     * @param username the user who checks out
     * @param repositoryDirPath the directory of the repository
     * @return the command a user runs to check out the repository
     */
    public abstract String getCheckoutString(String username, String repositoryDirPath);

    /**
     * @param username the user who connects
     * @param repositoryDirPath the directory of the repository
     * @return the address a user connects to the repository with
     */
    public abstract String getConnectionString(String username, String repositoryDirPath);

    /**
     * @param username a username
     * @return true for the users that stand for anonymous access ("guest" and "nobody")
     */
    protected boolean isAnonymous(String username) {
        return "guest".equals(username) || "nobody".equals(username);
    }

    private String getAdapterParam(String name) {
        NamedValues params = getAdapterParams();
        return (params == null) ? null : params.get(name);
    }
}
