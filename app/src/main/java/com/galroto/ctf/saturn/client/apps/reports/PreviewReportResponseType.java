/*
 * Outcomes of a report preview; the two date values and RequiredFieldsShouldNotBeEmpty are never
 * set by PreviewReport itself.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public enum PreviewReportResponseType {
    InvalidDate,
    StartDateGreaterThanEndDateError,
    PreviewReportOK,
    InSufficientPermission,
    Error,
    DatamartDisabled,
    RequiredFieldsShouldNotBeEmpty
}
