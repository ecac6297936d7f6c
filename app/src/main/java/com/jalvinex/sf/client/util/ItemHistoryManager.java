/*
 * Extends a SmartReturnManager, built from a URL and parameters, with an object key, an optional
 * description and a creation time. Equality, hashing and ordering all follow the object key alone,
 * so two entries for the same key match even when their URLs differ.
 */
package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Date;
import java.util.Map;

public class ItemHistoryManager extends SmartReturnManager implements Comparable {
 
    private static final long serialVersionUID = 5807175324965261240L;
    private ObjectKey mObjectKey;
    private String mDescription;
    private Date mCreationTime;
 
    public ItemHistoryManager(final String url, final Map parameters, final ObjectKey objectKey) {
        super(url, parameters);
        mObjectKey = objectKey;
        // Fixed at construction; setObjectKey leaves it unchanged.
        mCreationTime = new Date();
    }
 
    public ObjectKey getObjectKey() {
        return mObjectKey;
    }
 
    public void setObjectKey(final ObjectKey objectKey) {
        mObjectKey = objectKey;
    }
 
    public boolean equals(final Object obj) {
        if (obj instanceof ItemHistoryManager) {
            // Requires a non-null key; objects of any other type fall back to the superclass test.
            return mObjectKey.equals(((ItemHistoryManager) obj).mObjectKey);
        }
        return super.equals(obj);
    }
 
    public int hashCode() {
        // Matches equals, so change the key with setObjectKey only while the object is outside
        // hash-based collections.
        return mObjectKey.hashCode();
    }
 
    public int compareTo(final Object o) {
        if ((o instanceof ItemHistoryManager)) {
            final ItemHistoryManager other = (ItemHistoryManager) o;
            return mObjectKey.compareTo(other.mObjectKey);
        }
        // Any object that is not an ItemHistoryManager compares as equal (0).
        return 0;
    }
 
    public Date getCreationTime() {
        return mCreationTime;
    }
 
    public String getDescription() {
        return mDescription;
    }
 
    public void setDescription(final String description) {
        mDescription = description;
    }
 
    public String getShortDescription() {
        // A 30-character description yields the guid, " : ", its first 25 characters and "..."; at
        // exactly 25 characters no ellipsis is added.
        String result = mObjectKey.getGuid();
        if (mDescription != null) {
            result += " : "
                    + mDescription.substring(0, Math.min(25, mDescription.length()))
                    + (mDescription.length() > 25 ? "..." : "");
        }
        return result;
    }
 
    public String getFullDescription() {
        String result = mObjectKey.getGuid();
        if (mDescription != null) {
            result += " : " + mDescription;
        }
        return result;
    }
 
}
