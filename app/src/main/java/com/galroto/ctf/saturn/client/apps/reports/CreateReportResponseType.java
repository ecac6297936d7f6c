/*
 * Outcome codes for create-report. CreateReport itself sets only CreateReportOK,
 * InSufficientPermission, DatamartDisabled and Error.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public enum CreateReportResponseType {
    InvalidDate,
    StartDateGreaterThanEndDateError,
    StartDateMinRangeGreaterThanMaxRange,
    EndDateMinRangeGreaterThanMaxRange,
    NoProjectSelected,
    CreateReportOK,
    CreateReportError,
    InSufficientPermission,
    Error,
    DefaultPageValidationSuccess,
    TrackerIdsShouldNotBeEmpty,
    RequiredFieldsShouldNotBeEmpty,
    PriorityIdsShouldNotBeEmpty,
    ArtifactMaturityShouldNotBeEmpty,
    SubmittedOnDateMinMaxError,
    LastModifiedDateMinMaxError,
    ClosedDateMinMaxError,
    DatamartDisabled,
    TrackerDynamicFieldsShouldNotBeEmpty;
}
