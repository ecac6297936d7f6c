package com.jalvinex.sf.common.core;

import java.io.Serializable;
import java.util.Date;

/**
 * Who holds a lock on an object (a tracker, a folder, an item), since when and for what.
 */
public class LockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What the lock holder is doing. */
    private final String mAction;

    /** The user holding the lock. */
    private final String mCreatedByUsername;

    /** When the lock was taken. */
    private final Date mCreationDate;

    /**
     * @param action what the lock holder is doing
     * @param createdByUsername the user holding the lock
     * @param creationDate when the lock was taken
     */
    public LockInfo(String action, String createdByUsername, Date creationDate) {
        mAction = action;
        mCreatedByUsername = createdByUsername;
        mCreationDate = (creationDate == null) ? null : new Date(creationDate.getTime());
    }

    /**
     * @return what the lock holder is doing
     */
    public String getAction() {
        return mAction;
    }

    /**
     * @return the user holding the lock
     */
    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    /**
     * @return when the lock was taken
     */
    public Date getCreationDate() {
        return (mCreationDate == null) ? null : new Date(mCreationDate.getTime());
    }
}
