/*
 * Result of a save: the outcome type and, on success, the id under which the success message was
 * stored in the session.
 */
package com.galroto.ctf.saturn.client.apps.discussion;

public class SaveDiscussionSettingResponse {

    private DiscussionResponseType mType;
    private String mMessageId;

    public void setType(DiscussionResponseType type) {
        this.mType = type;
    }

    public DiscussionResponseType getType() {
        return mType;
    }

    public void setMessageId(String messageId) {
        this.mMessageId = messageId;
    }

    public String getMessageId() {
        return mMessageId;
    }

}
