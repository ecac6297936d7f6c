/*
 * Outcomes CreateGroup reports, one for each success or failure branch.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum CreateGroupResponseType {

    GroupCreatedOk,

    FullnameAlreadyExist,

    InvalidFullnameExist,

    PermissionDenied,

}
