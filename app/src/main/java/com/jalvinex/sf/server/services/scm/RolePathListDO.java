package com.jalvinex.sf.server.services.scm;

import java.io.Serializable;

/**
 * The paths of a repository a role gives access to, as handed to an SCM server: the id of the role
 * and, per path, the permission and the path joined by a colon (for example "commit:/trunk").
 */
public class RolePathListDO implements Serializable {

    private static final long serialVersionUID = -3274220941842550964L;

    private String mRepoRoleId;

    private String[] mRepoPathAndPerm;

    /**
     * @return the id of the role
     */
    public String getRepoRoleId() {
        return mRepoRoleId;
    }

    /**
     * @param repoRoleId the id of the role
     */
    public void setRepoRoleId(String repoRoleId) {
        mRepoRoleId = repoRoleId;
    }

    /**
     * @return the permission and path pairs, "&lt;permission&gt;:&lt;path&gt;"
     */
    public String[] getRepoPathAndPerm() {
        return mRepoPathAndPerm;
    }

    /**
     * @param repoPathAndPerm the permission and path pairs, "&lt;permission&gt;:&lt;path&gt;"
     */
    public void setRepoPathAndPerm(String[] repoPathAndPerm) {
        mRepoPathAndPerm = repoPathAndPerm;
    }
}
