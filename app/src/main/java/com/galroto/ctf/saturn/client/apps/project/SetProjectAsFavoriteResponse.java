/*
 * Carries only the outcome type of the favorite command, which stays null until setResponseType is
 * called.
 */
package com.galroto.ctf.saturn.client.apps.project;

public class SetProjectAsFavoriteResponse {
    private SetProjectAsFavoriteResponseType mResponseType;

    public SetProjectAsFavoriteResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(SetProjectAsFavoriteResponseType mResponseType) {
        this.mResponseType = mResponseType;
    }
    
}
