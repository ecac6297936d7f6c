package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
 *  Get Core Tools Response Type
 */
public enum GetCoreToolsResponseType {
	/**
	 * Set only when the lookup throws InvalidUsernameException.
	 */
	Error,
	Success,
	PermissionDenied
}
