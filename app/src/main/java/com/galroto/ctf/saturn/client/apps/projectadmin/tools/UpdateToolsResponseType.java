/*
 * Outcomes UpdateTools reports: Error for general failures, Success, and PermissionDenied.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public enum UpdateToolsResponseType {
    Error,
    Success,
    PermissionDenied
}
