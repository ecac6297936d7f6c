/*
 * Outcome of a user picker search: missing configuration, unauthenticated, failure or success.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum UserPickerSearchResponseType {
    ERROR, USER_NOT_AUTHENTICATED, INTERNAL_ERROR, SUCCESS
}
