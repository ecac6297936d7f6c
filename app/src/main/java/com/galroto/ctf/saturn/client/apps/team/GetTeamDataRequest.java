package com.galroto.ctf.saturn.client.apps.team;

import javax.enterprise.context.Dependent;

/**
 * Request for getting data of a team.
 */
@Dependent
public class GetTeamDataRequest {

    /**
     * Id of the team to read, passed to the team service unchanged.
     */
    private String mTeamId;

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        this.mTeamId = teamId;
    }
}
