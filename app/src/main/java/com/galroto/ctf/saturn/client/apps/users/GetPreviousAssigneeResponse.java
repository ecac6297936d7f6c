/*
 * Result of GetPreviousAssignee, holding three users: the previous assignee, the calling user and
 * the nobody user. Each stays null when its lookup failed or its permission check was not met.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class GetPreviousAssigneeResponse {

    public User getNobodyUser() {
        return mNobodyUser;
    }

    public void setNobodyUser(User nobodyUser) {
        mNobodyUser = nobodyUser;
    }

    public User getPreviousAssignee() {
        return mPreviousAssignee;
    }

    public void setPreviousAssignee(User previousAssignee) {
        mPreviousAssignee = previousAssignee;
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.mCurrentUser = currentUser;
    }

    private User mNobodyUser;

    private User mPreviousAssignee;

    private User mCurrentUser;
}
