package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
* enum which contains the AddIntegratedApplicationResponseType constants.
*
*/
public enum AddIntegratedApplicationResponseType {

	/**
	 * Only Error comes with an error map, and only Success with a tool name and id.
	 */
	Error, Success, PermissionDenied, NoSuchObject, applicationDisabled

}
