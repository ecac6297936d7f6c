package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * A user monitoring an object: the user, the object the subscription is on (the object itself or
 * a folder above it) and, for a subscription of a group, the group.
 */
public class MonitoringUserRow extends UserRow {

    private static final long serialVersionUID = -1203366917305012562L;

    private ObjectKey mObjectKey;
    private GroupKey mGroupId;

    /**
     * @return the object the subscription is on
     */
    public ObjectKey getObjectKey() {
        return mObjectKey;
    }

    public void setObjectKey(ObjectKey objectKey) {
        mObjectKey = objectKey;
    }

    /**
     * @return the group the user monitors through, or null for a subscription of the user
     */
    public GroupKey getGroupId() {
        return mGroupId;
    }

    public void setGroupId(GroupKey groupId) {
        mGroupId = groupId;
    }
}
