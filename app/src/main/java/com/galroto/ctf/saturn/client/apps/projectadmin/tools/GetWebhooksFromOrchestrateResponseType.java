package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
 * GetWebhooksFromOrchestrate sets only Error, Success and PermissionDenied.
 */
public enum GetWebhooksFromOrchestrateResponseType {
	
    /** some other error occurred */
    Error,

    /** done */
    Success,

    /** current project cannot be updated because of insufficient permissions */
    PermissionDenied,

    /** application is down */
    ApplicationDown,

    /** not such plugin exists */
    NoSuchObject;
}
