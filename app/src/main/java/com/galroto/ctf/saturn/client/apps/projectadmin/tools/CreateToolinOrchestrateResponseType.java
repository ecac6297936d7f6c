package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
 * Various response types passed back to the UI
 */
public enum CreateToolinOrchestrateResponseType {
    Error,
    Success,
    PermissionDenied,
    OrchestrateError,
    InvalidInput,
    ForbiddenRequest,
    InternalServerError,
    /**
     * Set when an ObjectAlreadyExistsException reaches the create command.
     */
    ObjectAlreadyExists
}
