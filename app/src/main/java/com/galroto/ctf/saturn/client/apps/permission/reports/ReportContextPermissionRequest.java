/*
 * A mutable holder for a project path string and an Operation, filled through setters and passed
 * as the input to ReportContextPermission.
 */
package com.galroto.ctf.saturn.client.apps.permission.reports;

import com.jalvinex.sf.common.access.rbac.Operation;

public class ReportContextPermissionRequest {
    /**
     * The operation to check for the project. It is null until setPermission is called.
     */
    private Operation mPermission;

    private String mProjectPath;

    public Operation getPermission() {
        return mPermission;
    }

    public void setPermission(Operation permission) {
        this.mPermission = permission;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }

}
