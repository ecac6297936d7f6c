/*
 * Outcomes of testing a field value against its pattern.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public enum RegExValidatorResponseType {
    Success, ValidationFailed, PermissionDenied, NoSuchObject, InvalidPattern;
}
