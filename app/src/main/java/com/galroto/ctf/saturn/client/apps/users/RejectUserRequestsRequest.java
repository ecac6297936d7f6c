package com.galroto.ctf.saturn.client.apps.users;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * A request to reject a user
 */
@JsonDeserialize(using = RejectUserRequestsRequestDeserializer.class)
public class RejectUserRequestsRequest {

    /** List of user requests to reject */
    private List<String> mUserRequests;

    /**
     * @return the UserRequests
     */
    public List<String> getUserRequests() {
        // This stays null until setUserRequests is called. The deserializer always calls it with
        // whatever extractStringList returns.
        return mUserRequests;
    }

    /**
     * @param userRequests the UserRequests to set
     */
    public void setUserRequests(List<String> userRequests) {
        mUserRequests = userRequests;
    }
}
