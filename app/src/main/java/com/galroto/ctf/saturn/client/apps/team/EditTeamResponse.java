/*
 * Result of EditTeam: the response type is set on every returned response, and the message id only
 * on TeamUpdatedOk.
 */
package com.galroto.ctf.saturn.client.apps.team;

/**
 * Response for editing a team.
 */
public class EditTeamResponse {
    private EditTeamResponseType mResponseType;
    private String mTeamId;
    /**
     * Id of the success message stored in the session.
     */
    private String mMessageId;

    public EditTeamResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(EditTeamResponseType responseType) {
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
