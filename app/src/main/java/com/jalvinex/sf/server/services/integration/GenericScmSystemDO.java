package com.jalvinex.sf.server.services.integration;

/**
 * Specialization of ScmSystemDO which can connect to a generic SCM repository.
 * Host, port, root path, checkout and connection strings are all left empty.
 */
public class GenericScmSystemDO extends ScmSystemDO {

    /**
     * Generated SVUID
     */
    private static final long serialVersionUID = -522096705662974269L;

    /**
     * Returns a fixed value and ignores any stored host name. The same applies to the port and
     * root path below.
     */
    @Override
    public String getHostName() {
        return "";
    }
    
    /**
     * Always 0, so no port is ever reported for a generic system.
     */
    public int getHostPort() {
        return 0;
    }
    
    @Override
    public String getRepositoryRootPath() {
        return "";
    }
    
    /**
     * Build the checkout string for the specified username and repository directory name
     * @param username user's username
     * @param repositoryDirPath the path relative to the scm root directory
     * @return the checkout string, always empty
     */
    @Override
    public String getCheckoutString(String username, String repositoryDirPath) {
        // Callers get an empty string, never null.
        return "";
    }

    /**
     * Generates the string used to connect to the scm server.
     *
     * @param username
     * @param repositoryDirPath
     * @return the string, always empty
     */
    @Override
    public String getConnectionString(String username, String repositoryDirPath) {
        return "";
    }
}
