/*
 * Builds Subversion checkout commands and repository URLs from a repository directory path.
 * getCheckoutString combines the checkout username, which becomes guest for anonymous users, with
 * the URL from getConnectionString. That URL keeps only the last path component and picks its base
 * URL by whether the path starts with /sf-svnroot.
 */
package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.util.NetworkUtil;

import java.io.File;

/**
 * Handle the connection string format for the Subversion SCM.
 *
 */
public class SubversionSystemDO extends ScmSystemDO {
    private static final long serialVersionUID = -3983966389985988703L;

    @Override
    public String getCheckoutString(String username, String repositoryDirPath) {
        return "svn checkout --username " + getCheckoutUsername(username) + " " 
            + getConnectionString(repositoryDirPath);
    }

    @Override
    public String getConnectionString(String username, String repositoryDirPath) {
        // The username argument plays no part in the Subversion URL.
        return getConnectionString(repositoryDirPath);
    }

    public String getConnectionString(String repositoryDirPath) {
        File dirPath = new File(repositoryDirPath);

        boolean interalRepo = false;
        // Example: "/sf-svnroot/alpha" counts as internal and yields the internal base URL plus
        // "/alpha". "/var/svn/alpha" yields the RepositoryBaseUrl adapter parameter plus "/alpha".
        if (repositoryDirPath.indexOf("/sf-svnroot") == 0) {
            interalRepo = true;
        }
        return getRepositoryBaseUrl(interalRepo) + "/" + dirPath.getName();
    }

    public String getRepositoryBaseUrl(boolean internalRepo) {
        String baseUrl = getAdapterParams().get("RepositoryBaseUrl");
        // Internal repositories ignore the adapter parameter and use the application server root
        // URL followed by the subversion_branding.repository_uri option. Both cases pass through
        // externalizeIntegrationsUrl.
        if (internalRepo) {
            String rootUrl = NetworkUtil.getAppServerRootUrl();
            SfGlobalOptions options = SfGlobalOptionsManager.getOptions();
            String brandingUri = options.getOption("subversion_branding.repository_uri");
            baseUrl = rootUrl + brandingUri;
        }
        return NetworkUtil.externalizeIntegrationsUrl(baseUrl);
    }

    private String getCheckoutUsername(String username) {
        String checkoutUsername = username;
        if (isAnonymous(checkoutUsername)) {
            checkoutUsername = "guest";
        }
        return checkoutUsername;
    }
}
