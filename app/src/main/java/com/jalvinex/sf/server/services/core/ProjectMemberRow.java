package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.services.user.UserRow;

/**
 * A row of a {@link ProjectMemberList}: a member of a project.
 */
public class ProjectMemberRow extends UserRow {

    private static final long serialVersionUID = 7483710023819648179L;

    private String mMembershipType;

    /**
     * @return how the user is a member: directly or through a group or parent project
     */
    public String getMembershipType() {
        return mMembershipType;
    }

    /**
     * @param membershipType how the user is a member: directly or through a group or parent project
     */
    public void setMembershipType(String membershipType) {
        mMembershipType = membershipType;
    }
}
