/*
 * Holds only the DeleteToolResponseType that DeleteTool sets; no tool data or error details are
 * returned.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class DeleteToolResponse {
    private DeleteToolResponseType responseType;

    public DeleteToolResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(DeleteToolResponseType responseType) {
        this.responseType = responseType;
    }
}
