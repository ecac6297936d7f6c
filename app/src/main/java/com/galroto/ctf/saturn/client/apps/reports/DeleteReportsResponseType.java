/*
 * Outcomes DeleteReports can return: success, a service error, or denied permission.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public enum DeleteReportsResponseType {
    ReportsDeletedOk,
    Error,
    PermissionDenied;
}
