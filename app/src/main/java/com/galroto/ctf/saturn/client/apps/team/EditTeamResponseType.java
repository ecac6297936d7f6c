/*
 * Outcomes reported by EditTeam: success, lock or permission refusal, stale version, missing team,
 * and team validation failures.
 */
package com.galroto.ctf.saturn.client.apps.team;

/**
 * Response types for editing a team.
 */
public enum EditTeamResponseType {
    TeamUpdatedOk, Error, InvalidTeamName, InvalidTeamNameLength, InvalidTeamMember, InvalidTeamProfilePicSize, InvalidTeamProfilePicMime,PermissionDenied,VersionMismatch,InvalidTeam,DuplicateTeamName;
}
