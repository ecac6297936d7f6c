/*
 * Carries the single outcome of a taskboard preference save back to the client as one response
 * type value.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public class SetTaskboardPreferenceResponse {

    private SetTaskboardPreferenceResponseType mResponseType;

    public SetTaskboardPreferenceResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(SetTaskboardPreferenceResponseType responseType) {
        this.mResponseType = responseType;
    }
}
