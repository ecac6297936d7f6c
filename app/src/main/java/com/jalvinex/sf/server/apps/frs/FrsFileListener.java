/*
 * Drops the FRS service's cached map of the latest FRS file modification dates per project
 * whenever an item is created, updated, moved or deleted. The nested filter passes only item
 * events whose object type is the FRS file type.
 */
package com.jalvinex.sf.server.apps.frs;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.UserSessionKey;

public class FrsFileListener implements EventListener {
    public void notifyEvent(Event event) throws SfApplicationException {

        if (event instanceof ObjectEvent) {
            ObjectEvent objectEvent = (ObjectEvent) event;
            // Both the category and one of the four operations must match. Any other operation
            // leaves the cache untouched.
            if (objectEvent.eventInCategory("object.item") &&
                    (event.getEventOperation().equals("create") || event.getEventOperation().equals("update")
                            || event.getEventOperation().equals("move") || event.getEventOperation().equals("delete"))) {
                FrsService frsService = ServiceUtil.getFrsService();
                frsService.invalidateCachedProjectFrsFileLastestModDateMap(new UserSessionKey[0]);
            }
        }

    }

    public static class FrsFileFilter implements EventFilter {
        public boolean filterPass(Event event) throws EventFilterException {
            if (event.eventInCategory("object.item")) {
                // The cast relies on every event in the object.item category being an ItemEvent.
                // Events outside that category are rejected without a cast.
                ItemEvent itemEvent = (ItemEvent) event;
                return FrsFileType.getType().equals(itemEvent.getObjectType());
            }
            return false;
        }
    }

}
