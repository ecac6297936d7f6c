/*
 * Returned by CreateTaskArtifact: a response type always set on non-null responses, the new
 * artifact's id on success only, and on some failures the triggering exception.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import java.util.Map;

public class CreateTaskArtifactResponse {
    private ArtifactResponseType mResponseType;
    /**
     * When set, holds one entry keyed by the exception's fully qualified class name with the
     * exception as value.
     */
    private Map<String, Object> mExtraInformation;
    /**
     * Set only after a successful create, from the created artifact's id.
     */
    private String mArtifactId;

    public ArtifactResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ArtifactResponseType responseType) {
        this.mResponseType = responseType;
    }

    public Map<String, Object> getExtraInformation() {
        return mExtraInformation;
    }

    public void setExtraInformation(Map<String, Object> extraInformation) {
        this.mExtraInformation = extraInformation;
    }

    public void setArtifactId(String artifactId) {
        this.mArtifactId = artifactId;
    }
    
    public String getArtifactId() {
        return this.mArtifactId;
    }
}
