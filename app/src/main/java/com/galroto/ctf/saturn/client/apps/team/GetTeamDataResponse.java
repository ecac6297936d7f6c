/*
 * Team metadata returned to the client, with a response type that says whether the other fields
 * hold data. GetTeamData sets name, description, version and response type.
 */
package com.galroto.ctf.saturn.client.apps.team;

import com.galroto.ctf.saturn.client.apps.users.SimpleUser;

import java.util.List;
import java.util.Map;

/**
 * 
 * Response having team meta data.
 */
public class GetTeamDataResponse {

    private String mName;
    private String mDescription;
    /**
     * Team members as SimpleUser entries.
     */
    private List<SimpleUser> mteamMembershipList;
    /**
     * Raw Map, so callers see its keys and values as untyped.
     */
    private Map mteamOwnerInfo;
    private GetTeamDataResponseType mresponseType;
    /**
     * Team version to send back in an edit request, so the update can be checked against changes
     * made since it was read.
     */
    private int mVersion;

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        this.mVersion = version;
    }
    
    
    
    public GetTeamDataResponseType getResponseType() {
        return mresponseType;
    }

    public void setResponseType(GetTeamDataResponseType responseType) {
        this.mresponseType = responseType;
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

    public List<SimpleUser> getTeamMembershipList() {
        return mteamMembershipList;
    }

    public void setTeamMembershipList(List<SimpleUser> teamMembershipList) {
        this.mteamMembershipList = teamMembershipList;
    }

    public Map getTeamOwnerInfo() {
        return mteamOwnerInfo;
    }

    public void setTeamOwnerInfo(Map teamOwnerInfo) {
        this.mteamOwnerInfo = teamOwnerInfo;
    }

}
