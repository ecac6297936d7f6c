package com.galroto.ctf.saturn.client.apps.team;

import com.galroto.ctf.saturn.client.apps.users.SimpleUser;

import java.util.List;
import java.util.Map;

public class ViewTeamMembersResponse {

    /**
     * Sorted by full name ignoring case. Null unless the response type is Success.
     */
    private List<SimpleUser>       mteamMembershipList;
    /**
     * Holds the keys "fullName" and "userName", or is empty when there is no owner or no matching
     * member.
     */
    private Map                    mteamOwnerInfo;
    /**
     * Set only with InvalidTeamException. It refers to a message stored in the session.
     */
    private String                 mMessageId;
    private ViewTeamMembersResponseType mresponseType;

    /**
     * @return the teamMembershipList
     */
    public List<SimpleUser> getTeamMembershipList() {
        return mteamMembershipList;
    }

    /**
     * @param teamMembershipList
     *            the teamMembershipList to set
     */
    public void setTeamMembershipList(final List<SimpleUser> teamMembershipList) {
        mteamMembershipList = teamMembershipList;
    }

    /**
     * @return the responseType
     */
    public ViewTeamMembersResponseType getResponseType() {
        return mresponseType;
    }

    /**
     * @param responseType
     *            the responseType to set
     */
    public void setResponseType(final ViewTeamMembersResponseType responseType) {
        this.mresponseType = responseType;
    }

    /**
     * @return the messageId
     */
    public String getMessageId() {
        return mMessageId;
    }

    /**
     * @param messageId
     *            the messageId to set
     */
    public void setMessageId(final String messageId) {
        mMessageId = messageId;
    }

    /**
     * @return the teamOwnerInfo
     */
    public Map getTeamOwnerInfo() {
        return mteamOwnerInfo;
    }

    /**
     * @param teamOwnerInfo
     *            the teamOwnerInfo to set
     */
    public void setTeamOwnerInfo(final Map teamOwnerInfo) {
        mteamOwnerInfo = teamOwnerInfo;
    }
}
