/*
 * Pairs a response type with a list of SimpleUser rows through plain accessors; the list reference
 * is stored and returned as given, with no sorting done here.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * The users of a named list, sorted by full name.
 */
public class GetSelectedUsersResponse {

    private GetSelectedUsersResponseType mType;

    /**
     * Stays null until setUsers is called.
     */
    private List<SimpleUser> mUsers;

    public GetSelectedUsersResponseType getType() {
        return mType;
    }

    public void setType(GetSelectedUsersResponseType type) {
        mType = type;
    }

    public List<SimpleUser> getUsers() {
        return mUsers;
    }

    public void setUsers(List<SimpleUser> users) {
        mUsers = users;
    }
}
