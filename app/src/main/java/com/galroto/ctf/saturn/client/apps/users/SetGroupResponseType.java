package com.galroto.ctf.saturn.client.apps.users;

/**
 * Outcome of SetGroup. PermissionDenied covers both the up-front check and a denial raised by the
 * service.
 */
public enum SetGroupResponseType
{
    /**
     * Group has been set successfully
     */
    GroupSetOk,

    /**
     * User has no right to edit groups
     */
    PermissionDenied,

    /**
     * Group data has no modifications in relation with database
     */
    GroupNotModified,

    /**
     * Group which should be set does not exist
     */
    GroupNotExists,

    /**
     * Invalid Group Name.
     */
    InvalidGroupName,

    /**
     * Group with specified name already exists
     */
    NameAlreadyExists,

    /**
     * Version mismatch
     */
    VersionMismatch,
}
