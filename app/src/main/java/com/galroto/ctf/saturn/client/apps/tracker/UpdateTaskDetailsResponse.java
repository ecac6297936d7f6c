/*
 * Returns the outcome type and, for some failures, a detail string.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

public class UpdateTaskDetailsResponse {

    private UpdateTaskDetailsResponseType mResponseType;
    
    /**
     * Set only for transition violations, as "name,value", and for custom event errors.
     */
    private String mErrorDetails;
    
    public UpdateTaskDetailsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(UpdateTaskDetailsResponseType responseType) {
        this.mResponseType = responseType;
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.mErrorDetails = errorDetails;
    }
}
