/*
 * Static helper: true only when a non-empty object id differs from the monitored key's GUID; an
 * empty id gives false.
 */
package com.jalvinex.sf.client.taglib.sf;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.types.ObjectKey;

public class CustomFunctionTag {

   public static boolean monitoringRemovalOfObjectNotAllowed(Object monitoredObjectKey, String objectId) {
       if (!StringUtil.isEmpty(objectId)) {
            // The first argument must be an ObjectKey, or the cast throws ClassCastException.
            return !objectId.equals( ((ObjectKey)monitoredObjectKey).getGuid());
        }
        return false;
    }

}
