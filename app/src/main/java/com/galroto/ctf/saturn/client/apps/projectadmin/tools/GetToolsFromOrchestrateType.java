/*
 * Outcome of an orchestrate tools fetch, set on its response.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public enum GetToolsFromOrchestrateType {
    Error,
    Success,
    PermissionDenied;
}
