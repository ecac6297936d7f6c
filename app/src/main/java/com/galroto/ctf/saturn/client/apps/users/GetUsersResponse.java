package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * One page of a user picker list and the number of users in the whole list. The response
 * type is Success unless the command sets another.
 */
public class GetUsersResponse {

    private GetUsersResponseType mResponseType = GetUsersResponseType.Success;

    private List<User> mUsers;

    /** number of users in the whole list */
    private int mCount;

    public GetUsersResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(GetUsersResponseType responseType) {
        mResponseType = responseType;
    }

    public List<User> getUsers() {
        return mUsers;
    }

    public void setUsers(List<User> users) {
        mUsers = users;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
