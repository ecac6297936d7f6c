/*
 * Outcomes a user lookup can report, including a rejected user picker type.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum GetUsersResponseType {

    Error,

    Success,
    
    InvalidUserPickerType;

}
