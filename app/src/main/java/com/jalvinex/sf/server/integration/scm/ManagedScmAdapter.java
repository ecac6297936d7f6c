package com.jalvinex.sf.server.integration.scm;

import com.jalvinex.sf.server.services.integration.ScmAdapter;

/**
 * Base of the adapters of managed SCM systems: SCM servers whose repositories this site creates
 * and sets up, and whose users and access it keeps in step with the site (where the server keeps
 * them). Unlike an unmanaged system, a managed system also gets the SSH keys of the site's users.
 */
public abstract class ManagedScmAdapter extends ScmAdapter {

    /**
     * @return true: the repositories of the system are managed by this adapter
     */
    @Override
    public Boolean isManaged() {
        return Boolean.TRUE;
    }

    /**
     * Writes the SSH keys of a user to the SCM system, for the access of the user over SSH.
     *
     * @param username the user
     * @param authorizedKeys the keys of the user, one a line
     */
    public abstract void createAuthorizedKeysFile(String username, String authorizedKeys);
}
