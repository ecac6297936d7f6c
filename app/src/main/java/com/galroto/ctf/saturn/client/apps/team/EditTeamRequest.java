package com.galroto.ctf.saturn.client.apps.team;

import java.util.List;

/**
 * Request for editing a team: the team, its new name, description, owner and members, and the
 * version of the team the changes were made on.
 */
public class EditTeamRequest {

    private String mTeamId;
    private String mName;
    private String mDescription;
    /**
     * A username, not an id.
     */
    private String mTeamOwnerUserName;
    /**
     * Usernames, not ids.
     */
    private List<String> mMemberUserNames;
    private int mVersion;

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        this.mTeamId = teamId;
    }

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

    public String getTeamOwnerUserName() {
        return mTeamOwnerUserName;
    }

    public void setTeamOwnerUserName(String teamOwnerUserName) {
        this.mTeamOwnerUserName = teamOwnerUserName;
    }

    public List<String> getMemberUserNames() {
        return mMemberUserNames;
    }

    public void setMemberUserNames(List<String> memberUserNames) {
        this.mMemberUserNames = memberUserNames;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }
}
