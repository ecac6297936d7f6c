package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * The users that can be mentioned with "@" in a comment.
 */
public class GetAtMentionUserListResponse {

    private List<User> mUserList;

    public List<User> getUserList() {
        return mUserList;
    }

    public void setUserList(List<User> userList) {
        mUserList = userList;
    }
}
