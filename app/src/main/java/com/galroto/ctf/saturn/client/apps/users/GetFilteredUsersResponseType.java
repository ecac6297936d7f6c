/*
 * Outcome codes that the filtered-users command sets on its response.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum GetFilteredUsersResponseType {
    Error, Success;
}
