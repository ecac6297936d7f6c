/*
 * Outcome of GetUsersInfo: Error only when the user search reports a query syntax error.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum GetUsersInfoResponseType {
    Error, Success
}
