package com.galroto.ctf.saturn.client.apps.team;

/**
 * Response types for getting team metadata.
 */
public enum GetTeamDataResponseType {
    /**
     * InvalidTeamException covers both an unknown team and denied access.
     */
    Error, Success,InvalidTeamException;
}
