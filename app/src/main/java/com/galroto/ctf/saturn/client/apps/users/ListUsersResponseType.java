/*
 * Outcome of ListUsers: Error on a failed lookup, Success when the page was built.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum ListUsersResponseType {

    Error,

    Success;

}
