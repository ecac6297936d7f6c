package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
 * Enum used for Get Available Tool For Project Response Type
 */
public enum GetAvailableToolsForProjectResponseType {
	/**
	 * GetAvailableToolsForProject sets only Error, Success and PermissionDenied.
	 */
	Error,
	Success,
	PermissionDenied,
	ErrorAccessingXdsSchemas,
	InternalServerError,
	ForbiddenRequest;

}
