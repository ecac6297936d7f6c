/*
 * Outcomes of DeleteTool; sourcesNotDeactivated means an orchestrate source was still active.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public enum DeleteToolResponseType {
    Error,
    Success,
    PermissionDenied,
    sourcesNotDeactivated,
    OrchestrateError,
    InvalidInput,
    ForbiddenRequest,
    InternalServerError,
    NoSuchObject,
    VersionMismatch
}
