package com.galroto.ctf.saturn.client.apps.taskboard;

/**
 * Contains properties of type
 * {@link TaskboardPreferenceDetails} and {@link
 * GetTaskboardPreferenceForProjectResponseType}
 *
 */
public class GetTaskboardPreferenceForProjectResponse
        extends TaskboardPreferenceDetails{

    /**
     * Stays null when no preference exists or when the validation message is not recognised.
     * Callers must treat null as an unknown outcome.
     */
    private GetTaskboardPreferenceForProjectResponseType mResponseType;

    /**
     * This is the getter of {@link
     * GetTaskboardPreferenceForProjectResponseType}. It returns the
     * response type
     */
    public GetTaskboardPreferenceForProjectResponseType getResponseType() {
        return mResponseType;
    }

    /**
     * This is the setter of {@link
     * GetTaskboardPreferenceForProjectResponseType} and sets the
     * response type
     */
    public void setResponseType(
            GetTaskboardPreferenceForProjectResponseType responseType) {
        mResponseType = responseType;
    }
}
