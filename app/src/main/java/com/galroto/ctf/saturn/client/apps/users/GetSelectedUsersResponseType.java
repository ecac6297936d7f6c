/*
 * Outcome of GetSelectedUsers: Invalid for a null request or a failed lookup, otherwise Success.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum GetSelectedUsersResponseType {
    Invalid,
    Success
}
