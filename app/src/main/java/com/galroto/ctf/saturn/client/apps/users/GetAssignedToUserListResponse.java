package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * The users an object can be assigned to.
 */
public class GetAssignedToUserListResponse {

    private List<User> mUserList;

    public List<User> getUserList() {
        return mUserList;
    }

    public void setUserList(List<User> userList) {
        mUserList = userList;
    }
}
