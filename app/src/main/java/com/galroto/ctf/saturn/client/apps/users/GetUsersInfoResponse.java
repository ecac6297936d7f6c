/*
 * Carries a GetUsersInfoResponseType and a list of User objects; unlike GetUsersResponse, the type
 * field has no default, so it stays null until setResponseType is called.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * The users asked for by username or id.
 */
public class GetUsersInfoResponse {

    private GetUsersInfoResponseType mResponseType;

    /**
     * Stays null until setUsers is called.
     */
    private List<User> mUsers;

    public GetUsersInfoResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(GetUsersInfoResponseType responseType) {
        mResponseType = responseType;
    }

    public List<User> getUsers() {
        return mUsers;
    }

    public void setUsers(List<User> users) {
        mUsers = users;
    }
}
