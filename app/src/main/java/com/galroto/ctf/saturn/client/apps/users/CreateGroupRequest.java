/*
 * Carries the name and description that a new user group is to be created with, as two settable
 * fields.
 */
package com.galroto.ctf.saturn.client.apps.users;

/**
 * Request for creating a user group.
 */
public class CreateGroupRequest {

    /** group name */
    private String mFullName;

    /** group description */
    private String mDescription;

    /**
     * Returns the group's name, despite the full-name wording.
     */
    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
