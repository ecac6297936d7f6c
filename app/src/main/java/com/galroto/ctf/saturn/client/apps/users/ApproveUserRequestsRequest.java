/*
 * Input holder for ApproveUserRequests: the ids of the user requests to approve. The annotation
 * makes Jackson fill it through a custom deserializer instead of default bean mapping.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(using = ApproveUserRequestsRequestDeserializer.class)
public class ApproveUserRequestsRequest
{

    private List<String> mUserRequests;

    public List<String> getUserRequests()
    {
        return mUserRequests;
    }

    public void setUserRequests(List<String> userRequests)
    {
        this.mUserRequests = userRequests;
    }
}
