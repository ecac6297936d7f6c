package com.jalvinex.sf.server.services.group;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.GroupKey;

/**
 * A row of a {@link GroupList}: a user group.
 */
public class GroupRow extends CustomDataRow {

    private static final long serialVersionUID = -5648303547230922496L;

    private GroupKey mId;

    private String mFullName;

    private String mDescription;

    private Integer mVersion;

    private String mMembershipType;

    /**
     * @return the group
     */
    public GroupKey getId() {
        return mId;
    }

    /**
     * @param id the group
     */
    public void setId(GroupKey id) {
        mId = id;
    }

    /**
     * @return the name of the group
     */
    public String getFullName() {
        return mFullName;
    }

    /**
     * @param fullName the name of the group
     */
    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    /**
     * @return the description of the group
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description of the group
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the version of the group
     */
    public Integer getVersion() {
        return mVersion;
    }

    /**
     * @param version the version of the group
     */
    public void setVersion(Integer version) {
        mVersion = version;
    }

    /**
     * @return how the group holds the role or membership the list is about
     */
    public String getMembershipType() {
        return mMembershipType;
    }

    /**
     * @param membershipType how the group holds the role or membership the list is about
     */
    public void setMembershipType(String membershipType) {
        mMembershipType = membershipType;
    }
}
