/*
 * Carries the single outcome of an UpdateTools call; the type stays null until the setter runs.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class UpdateToolsResponse {
    private UpdateToolsResponseType mResponseType;

    /**
     * Gets type of response
     *
     * @return responseType
     */
    public UpdateToolsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(UpdateToolsResponseType responseType) {
        mResponseType = responseType;
    }
}
