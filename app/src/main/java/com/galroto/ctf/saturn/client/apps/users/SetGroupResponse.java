/*
 * Carries the result of an edit-group request: a response type and, on success, the id of a
 * message stored in the session.
 */
package com.galroto.ctf.saturn.client.apps.users;

/**
 * Response for edit group requests
 * 
 */
public class SetGroupResponse
{
    private SetGroupResponseType mResponseType;
    private String mMessageId;

    public SetGroupResponseType getResponseType()
    {
        return mResponseType;
    }

    public void setResponseType(final SetGroupResponseType responseType)
    {
        this.mResponseType = responseType;
    }

    public String getMessageId()
    {
        return mMessageId;
    }

    public void setMessageId(String messageId)
    {
        mMessageId = messageId;
    }
}
