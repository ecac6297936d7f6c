/*
 * Outcomes reported by CreateTeam, which maps permission, project and team-validation failures
 * onto these values, with Error as fallback.
 */
package com.galroto.ctf.saturn.client.apps.team;

/**
 * Response types for creating a team.
 */
public enum CreateTeamResponseType {
    InvalidProject, TeamCreatedOk, Error, Success, InvalidTeamName, InvalidTeamNameLength, InvalidTeamProfilePicSize, InvalidTeamProfilePicMime, InvalidTeamMember,PermissionDenied,DuplicateTeamName;
}
