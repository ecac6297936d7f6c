/*
 * Statuses an activity-sources lookup reports back to its caller.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public enum GetActivitySourcesOfProjectResponseType {
	Error,
	Success,
	PermissionDenied,
	OrchestrateError,
	InvalidInput,
	ForbiddenRequest,
	InternalServerError;
}
