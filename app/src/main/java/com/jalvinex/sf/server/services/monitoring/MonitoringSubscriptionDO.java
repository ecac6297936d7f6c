package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * Data object of a user's monitoring subscription to an object: the user, the object, the event
 * operation monitored ("*" for all), the status ("C" while waiting for confirmation, "A" when
 * active) and the kind of subscription.
 */
public class MonitoringSubscriptionDO extends ObjectDO {

    private static final long serialVersionUID = 3861079003158712318L;

    private String mUser;
    private ObjectKey mObjectKey;
    private String mEventOperation;
    private String mStatus;
    private int mSubscriptionType;

    /**
     * @return the username of the subscriber, or null if the user no longer exists
     */
    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
    }

    /**
     * @return the object monitored
     */
    public ObjectKey getObjectKey() {
        return mObjectKey;
    }

    public void setObjectKey(ObjectKey objectKey) {
        mObjectKey = objectKey;
    }

    public String getEventOperation() {
        return mEventOperation;
    }

    public void setEventOperation(String eventOperation) {
        mEventOperation = eventOperation;
    }

    /**
     * @return "C" while the subscription waits for confirmation, "A" when it is active
     */
    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public int getSubscriptionType() {
        return mSubscriptionType;
    }

    public void setSubscriptionType(int subscriptionType) {
        mSubscriptionType = subscriptionType;
    }
}
