/*
 * Enumerates report operation outcome codes: success, errors, invalid report, per-object view
 * denials and a disabled datamart.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public enum ReportsResponseType {
    Success,
    InSufficientPermission,
    InValidReport,
    HandleError,
    Error,
    ScmViewPermissionDenied,
    PackageViewPermissionDenied,
    ReleaseViewPermissionDenied,
    ProjectViewPermissionDenied,
    DatamartDisabled,
}
