/*
 * Holds one row of a guest monitoring list as six plain fields with getters and setters. Whatever
 * builds the list fills the fields, and callers read them back. There is no logic, validation or
 * defaulting, so every field stays null until its setter is called.
 */
package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.ObjectKey;

/**
 * A guest's monitoring subscription to an object: the address, the object, the event operation and
 * target type monitored, the status and the kind of subscription.
 */
public class GuestMonitoringSubscriptionRow extends DataRow {

    private static final long serialVersionUID = 5119045216601230167L;

    private String mEmail;
    private ObjectKey mObjectKey;
    private String mEventOperation;
    private String mEventTargetType;
    private String mStatus;
    /**
     * This is an Integer rather than an int, so a row whose kind was never set reads as null, and
     * callers must check for that before unboxing.
     */
    private Integer mSubscriptionType;

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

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
