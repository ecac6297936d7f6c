/*
 * Outcome codes reported when creating an activity source.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public enum CreateActivitySourceResponseType {

    Error, Success, PermissionDenied, OrchestrateError, InvalidInput, InternalServerError, ForbiddenRequest
}
