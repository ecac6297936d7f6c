package com.galroto.ctf.saturn.client.apps.team;

/**
 * Response types for deleting a team.
 */
public enum DeleteTeamResponseType {
    /**
     * ChildPresent means the team still has child teams and was kept.
     */
    TeamDeletedOk, Error,PermissionDenied,ChildPresent;
}
