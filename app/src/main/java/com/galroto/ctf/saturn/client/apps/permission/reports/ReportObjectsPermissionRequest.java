package com.galroto.ctf.saturn.client.apps.permission.reports;

import com.jalvinex.sf.common.access.rbac.Operation;

import java.util.Set;

/**
 * Input for ReportObjectsPermission: a project path string parsed with ProjectPath.fromMercury,
 * and operations that must all be granted.
 */
public class ReportObjectsPermissionRequest {
	
	private String mProjectPath;
	private Set<Operation> mPermissions;
	
	/**
	 * @return the permissions
	 */
	public Set<Operation> getPermissions() {
		return mPermissions;
	}
	/**
	 * @param permissions the permissions to set
	 */
	public void setPermissions(Set<Operation> permissions) {
		this.mPermissions = permissions;
	}
	/**
	 * @return the projectPath
	 */
	public String getProjectPath() {
		return mProjectPath;
	}
	/**
	 * @param projectPath the projectPath to set
	 */
	public void setProjectPath(String projectPath) {
		this.mProjectPath = projectPath;
	}
	
	
}
