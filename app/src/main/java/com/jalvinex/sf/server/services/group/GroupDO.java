package com.jalvinex.sf.server.services.group;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.GroupKey;

/**
 * Data object of a user group.
 */
public class GroupDO extends ObjectDO {

    private static final long serialVersionUID = 5676141162146036371L;

    private String mFullName;

    private String mDescription;

    /**
     * @return the key of the group
     */
    @Override
    public GroupKey key() {
        return (GroupKey) getId();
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
}
