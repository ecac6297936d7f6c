package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
 * Various response types passed back to the UI
 */
public enum CreateWebhookInOrchestrateResponseType {
    /**
     * Unlike the tool response types, there is no ObjectAlreadyExists value.
     */
    Error,
    Success,
    PermissionDenied,
    OrchestrateError,
    InvalidInput,
    InternalServerError,
    ForbiddenRequest,
}
