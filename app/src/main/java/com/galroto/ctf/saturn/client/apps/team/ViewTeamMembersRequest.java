package com.galroto.ctf.saturn.client.apps.team;

import javax.enterprise.context.Dependent;

/**
 * Holds only the team id, which ViewTeamMembers passes unchanged to both service lookups.
 */
@Dependent
public class ViewTeamMembersRequest {

    /** The m team id. */
    private String mTeamId;

    /**
     * Gets the teamid.
     * 
     * @return the teamId
     */
    public String getTeamId() {
        return mTeamId;
    }

    /**
     * Sets the team id.
     * 
     * @param teamId
     *            the teamId to set
     */
    public void setTeamId(final String teamId) {
        mTeamId = teamId;
    }
}
