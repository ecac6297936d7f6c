/*
 * Carries the input of GetCheckoutCommands. The project path is used for the permission check and,
 * with the SCM path, forms the repository's FolderPath. The replica id may be empty.
 */
package com.galroto.ctf.saturn.client.apps.scm;

public class GetCheckoutCommandsRequest {
    private String mProjectPath;
    private String mReplicaId;
    private String mScmPath;

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    public String getReplicaId() {
        return mReplicaId;
    }

    public void setReplicaId(String replicaId) {
        mReplicaId = replicaId;
    }

    public String getScmPath() {
        return mScmPath;
    }

    public void setScmPath(String scmPath) {
        mScmPath = scmPath;
    }
}
