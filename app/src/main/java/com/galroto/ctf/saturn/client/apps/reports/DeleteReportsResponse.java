/*
 * Carries only the outcome type of a delete-reports call.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class DeleteReportsResponse {
    private DeleteReportsResponseType mResponseType;

    public DeleteReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(DeleteReportsResponseType responseType) {
        this.mResponseType = responseType;
    }
}
