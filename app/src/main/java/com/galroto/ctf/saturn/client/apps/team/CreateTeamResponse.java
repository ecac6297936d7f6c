/*
 * Result of CreateTeam: the response type is set on every returned response, and the team id and
 * message id are set only on TeamCreatedOk.
 */
package com.galroto.ctf.saturn.client.apps.team;

/**
 * Response for creating a team.
 */
public class CreateTeamResponse {

    private CreateTeamResponseType mResponseType;
    private String mTeamId;
    /**
     * Id of a message stored in the session, not the message text itself.
     */
    private String mMessageId;

    public CreateTeamResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(CreateTeamResponseType responseType) {
        this.mResponseType = responseType;
    }

    public String getTeamId() {
        return mTeamId;
    }

    public void setTeamId(String teamId) {
        this.mTeamId = teamId;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        this.mMessageId = messageId;
    }
}
