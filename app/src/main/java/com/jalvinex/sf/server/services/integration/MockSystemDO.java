package com.jalvinex.sf.server.services.integration;

/**
 * Specialization of ScmSystemDO for Mock
 * 
 */
public class MockSystemDO extends ScmSystemDO {

    /**
     * Generated SVUID
     */
    private static final long serialVersionUID = -109277333524239816L;

    /**
     * @see com.jalvinex.sf.server.services.integration.ScmSystemDO#getCheckoutString(java.lang.String, java.lang.String)
     */
    @Override
    public String getCheckoutString(String username, String repositoryDirPath) {
        // The raw inputs are embedded so tests can check them. Null values print as "null".
        return "Mock Adapter. Username: [" + username + "] path: [" + repositoryDirPath + "] hostname: [" + getHostName() + "].";
    }

    @Override
    public String getConnectionString(String username, String repositoryDirPath) {
        return "mock://" + getHostName() + '/' + repositoryDirPath;
    }
}
