package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * Data object of the monitoring subscription of someone who is not a user (e.g. to a discussion
 * forum by mail): the address, the object, the event operation and target type monitored, the
 * status ("C" while waiting for confirmation, "A" when active) and the kind of subscription.
 */
public class GuestMonitoringSubscriptionDO extends ObjectDO {

    private static final long serialVersionUID = 7413806624317751905L;

    private String mEmail;
    private ObjectKey mObjectKey;
    private String mEventOperation;
    private String mEventTargetType;
    private String mStatus;
    private Integer mSubscriptionType;

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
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

    public String getEventTargetType() {
        return mEventTargetType;
    }

    public void setEventTargetType(String eventTargetType) {
        mEventTargetType = eventTargetType;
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

    public Integer getSubscriptionType() {
        return mSubscriptionType;
    }

    public void setSubscriptionType(Integer subscriptionType) {
        mSubscriptionType = subscriptionType;
    }
}
