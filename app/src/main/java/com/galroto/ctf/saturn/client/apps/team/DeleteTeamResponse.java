/*
 * Result of DeleteTeam: the response type is set on every returned response, and the message id
 * only on TeamDeletedOk.
 */
package com.galroto.ctf.saturn.client.apps.team;

/**
 * Response for deleting a team.
 */
public class DeleteTeamResponse {
    private DeleteTeamResponseType mResponseType;
    private String mTeamId;
    /**
     * Session message id pointing to the stored success text, which names the deleted team's
     * title.
     */
    private String mMessageId;

    public DeleteTeamResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(DeleteTeamResponseType responseType) {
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
