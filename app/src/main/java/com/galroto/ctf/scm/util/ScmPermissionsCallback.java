package com.galroto.ctf.scm.util;

/**
 * Supplies the permissions of a user on a repository to {@link ScmPermissionsUtil}.
 */
public interface ScmPermissionsCallback {

    /**
     * @param username the user
     * @param systemId the id of the SCM system
     * @param repositoryName the name of the repository
     * @return the permissions by path, each a row "type:path" with the type "none", "view" or
     *         "commit" and a path within the repository starting with "/"
     */
    String[] retrieveScmPermissions(String username, String systemId, String repositoryName);
}
