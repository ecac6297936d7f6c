/*
 * Holds the result of CreateGroup. Every branch of execute sets the response type, while the
 * message id is filled in only when the group was created.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class CreateGroupResponse {

    private CreateGroupResponseType mResponseType;
    private String mMessageId;

    public CreateGroupResponse() {}

    public CreateGroupResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(final CreateGroupResponseType createGroupResponseType) {
        mResponseType = createGroupResponseType;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId (final String messageId) {
        mMessageId = messageId;
    }

}
