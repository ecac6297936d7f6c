/*
 * Tells whether a group was created by the system or by a user.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum GroupCreationType {

    SystemCreated,

    UserCreated;

}
