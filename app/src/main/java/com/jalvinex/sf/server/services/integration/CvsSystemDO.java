package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.types.NamedValues;

/**
 * Specialization of ScmSystemDO for Cvs
 *
 */

public class CvsSystemDO extends ScmSystemDO {

    /**
     * Generated SVUID
     */
    private static final long serialVersionUID = 1750662720585764690L;

    /**
     * Get the host name of the system
     *
     * @return the cvs host
     */
    public String getCvsHost() {
        // prefer the CvsHost adapter parameter over the host name field
        NamedValues adapterParams = getAdapterParams();
        // The CvsHost adapter parameter takes precedence. Only a missing (null) value falls back
        // to the host name; an empty string is kept as is.
        String host = adapterParams.get("CvsHost");
        if (host == null) {
            // fall back to the host name
            host = getHostName();
        }
        return host;
    }

    /**
     * Build the checkout string based on the host name of the cvs service and the
     * specified username and repository directory name
     *
     * @param username            user's username
     * @param repositoryDirPath the path relative to the cvs root directory
     * @return the checkout
     */
    @Override
    public String getCheckoutString(String username, String repositoryDirPath) {
        return "export CVS_RSH=ssh; cvs -z3 -d" +
                getConnectionString(username, repositoryDirPath) + " checkout <module>";
    }

    @Override
    public String getConnectionString(String username, String repositoryDirPath) {
        String cvsHost = getCvsHost();
        // Only the exact value "localhost" is swapped for the public host name. Every other host
        // passes through unchanged.
        if ("localhost".equals(cvsHost)) {
            cvsHost = NetworkUtil.publicHostname();
        }
        // Username "Bob", host "h", path "/cvsroot/p" gives ":ext:bob@h:/cvsroot/p".
        return ":ext:" + username.toLowerCase() + "@" + cvsHost + ":" + repositoryDirPath;
    }
}
