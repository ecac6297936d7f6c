/*
 * SearchUsers sets Success after a search and Error when it fails.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum SearchUsersResponseType {

    Error,

    Success;

}
