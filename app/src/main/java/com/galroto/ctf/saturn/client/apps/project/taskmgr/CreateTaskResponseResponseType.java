/*
 * Outcomes a create task request can report, from validation failures through service errors to
 * success.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

/**
 * Enum for create task response types
 * 
 */
public enum CreateTaskResponseResponseType {
    StartDateIncorrectFormat,
    EndDateIncorrectFormat,
    StartDateGreaterThanEndDateError,
    InvalidStartDate,
    InvalidWeekendDay,
    StartDateMustBeWeekDay,
    EndDateMustBeWeekDay,
    UserNameNotFound,
    InvalidStatus,
    CreateTaskOK,
    CreateTaskError,
    PendingChangesConflict,
    ChangeApprovalError,
    Error,
    adjustDate,
    PermissionDenied,
    NotValidNumber
}
