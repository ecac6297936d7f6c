/*
 * A bean for the result of a rank update: a response type chosen by UpdateArtifactRank, and an
 * error details string that UpdateArtifactRank never sets, so it stays null there.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

public class UpdateArtifactRankResponse
{
    private ArtifactResponseType mResponseType;
    private String mErrorDetails;

    public ArtifactResponseType getResponseType() {
        return mResponseType;
    }
    public void setResponseType(ArtifactResponseType responseType) {
        this.mResponseType = responseType;
    }
    public String getErrorDetails() {
        return mErrorDetails;
    }
    public void setErrorDetails(String errorDetails) {
        this.mErrorDetails = errorDetails;
    }
}
