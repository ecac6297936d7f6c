/*
 * Review states of a user request: approved, rejected or pending.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum UserRequestStatus {
    Approved, Rejected, Pending;
}
