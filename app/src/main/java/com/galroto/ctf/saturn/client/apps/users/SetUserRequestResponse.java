/*
 * Results of SetUserRequest; unknown statuses and three exception types share
 * ErrorInvalidRequestState.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum SetUserRequestResponse {
    UserStatusApprovedOk,
    UserStatusRejectedOk,
    ErrorUserNameAlreadyExist,
    ErrorInvalidRequestState,
    ErrorUserLimitExceeded
}
