package com.jalvinex.sf.client.common;

import com.jalvinex.sf.server.types.ObjectKey;

/**
 * An exception that indicates that the object does not have an assigned-to field.
 *
 */
public class NoAssignmentSupportedException
    extends Exception {

    private static final long serialVersionUID = 1712544848844639844L;

    /**
     * A null key is shown as the text "null", so building the message never fails on a null key.
     */
    private static String getObjectString(ObjectKey objectKey) {
        String objectKeyString = "null";
        if (objectKey != null) {
            objectKeyString = objectKey.getGuid();
        }
        return objectKeyString;
    }

    public NoAssignmentSupportedException(ObjectKey objectKey) {
        super("Object has no assigned-to: " + getObjectString(objectKey));
    }

}
