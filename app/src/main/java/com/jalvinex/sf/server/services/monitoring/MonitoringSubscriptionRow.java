/*
 * Holds one row of a user's monitoring list: the monitored object's key, title, type, folder flag,
 * last change date, and project title and path, plus the kind of subscription. It is plain getters
 * and setters with no checks. Reference fields stay null, and the boolean and int fields stay
 * false and 0, until they are set.
 */
package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Date;

/**
 * An object a user monitors: the object, its title, type and project, when it was last changed
 * and the kind of subscription.
 */
public class MonitoringSubscriptionRow extends DataRow {

    private static final long serialVersionUID = -2908536826102287006L;

    private ObjectKey mObjectKey;
    private String mObjectTitle;
    /**
     * This holds the value behind the "objectTypeName" column that
     * MonitoringSubscriptionListFilter registers for object type filters.
     */
    private String mObjectTypeName;
    private boolean mObjectIsFolder;
    /**
     * The Date is stored and returned as the same object, with no copy made, so a caller that
     * changes it also changes this row.
     */
    private Date mLastModifiedDate;
    private String mProjectTitle;
    /**
     * This holds the value behind the "projectPathString" column that
     * MonitoringSubscriptionListFilter registers for string filters such as contains or
     * starts-with.
     */
    private String mProjectPathString;
    /**
     * This is a primitive int, so unlike the guest row's Integer it can never be null, and an
     * unset kind reads as 0.
     */
    private int mSubscriptionType;

    public ObjectKey getObjectKey() {
        return mObjectKey;
    }

    public void setObjectKey(ObjectKey objectKey) {
        mObjectKey = objectKey;
    }

    public String getObjectTitle() {
        return mObjectTitle;
    }

    public void setObjectTitle(String objectTitle) {
        mObjectTitle = objectTitle;
    }

    public String getObjectTypeName() {
        return mObjectTypeName;
    }

    public void setObjectTypeName(String objectTypeName) {
        mObjectTypeName = objectTypeName;
    }

    /**
     * @return true if the object monitored is a folder
     */
    public boolean getObjectIsFolder() {
        return mObjectIsFolder;
    }

    public void setObjectIsFolder(boolean objectIsFolder) {
        mObjectIsFolder = objectIsFolder;
    }

    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }

    public String getProjectTitle() {
        return mProjectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    public int getSubscriptionType() {
        return mSubscriptionType;
    }

    public void setSubscriptionType(int subscriptionType) {
        mSubscriptionType = subscriptionType;
    }
}
