package com.galroto.ctf.common.server.team.domain;

/**
 * The membership of a user in a team.
 */
public interface TeamMembership {

    /**
     * @return the surrogate id of the team
     */
    int getTeamSurrogateId();

    /**
     * @return the surrogate id of the member
     */
    int getUserSurrogateId();

    boolean getIsDeleted();
}
