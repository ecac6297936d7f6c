package com.galroto.ctf.saturn.client.apps.users;

/**
 * A pending request for a user account.
 */
public class UserRequest {

    /** id of the requesting user */
    private String mId;

    private String mFullName;

    private String mEmail;

    /** when the account was requested, in epoch milliseconds */
    private long mApplyDate;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public long getApplyDate() {
        return mApplyDate;
    }

    public void setApplyDate(long applyDate) {
        mApplyDate = applyDate;
    }
}
