/*
 * Mutable bean carrying the client's input for creating a team; CreateTeam reads every field, and
 * the class holds no logic or validation.
 */
package com.galroto.ctf.saturn.client.apps.team;

import java.util.List;

import javax.enterprise.context.Dependent;

/**
 * Request for creating a team.
 */
@Dependent
public class CreateTeamRequest {

    private String mName;
    private String mDescription;
    /**
     * Project path string, resolved by CreateTeam through ProjectPath.fromMercury and also passed
     * to the project admin check.
     */
    private String mProjectPath;
    /**
     * Empty or equal to CreateTeam.TEAM_ROOT means a top-level team; otherwise it is the id of the
     * parent team.
     */
    private String mParentTeamId;
    /**
     * User names of the initial members, passed to the team service without changes.
     */
    private List<String> mMemberUserNames;
    private String mTeamOwnerUserName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }

    public String getParentTeamId() {
        return mParentTeamId;
    }

    public void setParentTeamId(String parentTeamId) {
        this.mParentTeamId = parentTeamId;
    }

    public List<String> getMemberUserNames() {
        return mMemberUserNames;
    }

    public void setMemberUserNames(List<String> memberUserNames) {
        this.mMemberUserNames = memberUserNames;
    }

    public String getTeamOwnerUserName() {
        return mTeamOwnerUserName;
    }

    public void setTeamOwnerUserName(String teamOwnerUserName) {
        this.mTeamOwnerUserName = teamOwnerUserName;
    }
    
}
