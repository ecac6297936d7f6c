/*
 * Outcome codes for a report update. UpdateReport sets UpdateReportOK, ReportNotExist,
 * VersionMismatch, InSufficientPermission, Error and DatamartDisabled itself; it does not set the
 * date, range or required-field codes.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public enum UpdateReportResponseType {

	InvalidDate,
	StartDateGreaterThanEndDateError,
	StartDateMinRangeGreaterThanMaxRange,
	EndDateMinRangeGreaterThanMaxRange,
	NoProjectSelected,
	UpdateReportOK,
	ReportNotExist,
	VersionMismatch,
	InSufficientPermission,
	Error,
	DefaultPageValidationSuccess,
	TrackerIdsShouldNotBeEmpty,
	RequiredFieldsShouldNotBeEmpty,
	PriorityIdsShouldNotBeEmpty,
	ArtifactMaturityShouldNotBeEmpty,
	SubmittedOnDateMinMaxError,
	LastModifiedDateMinMaxError, 
	ClosedDateMinMaxError, DatamartDisabled, 
	TrackerDynamicFieldsShouldNotBeEmpty;

}
