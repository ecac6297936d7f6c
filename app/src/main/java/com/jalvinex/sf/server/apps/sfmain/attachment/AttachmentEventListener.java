/*
 * Deletes every attachment of an object when an item is deleted. notifyEvent does no checking of
 * its own and treats each event as an ObjectEvent, so it depends on receiving only events that
 * AttachmentEventFilter passes. The object key from the event is handed straight to the attachment
 * service.
 */
package com.jalvinex.sf.server.apps.sfmain.attachment;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.types.ObjectKey;

public class AttachmentEventListener implements EventListener
{
    /**
     * @see EventListener#notifyEvent(Event)
     */
    public void notifyEvent(Event event)
    {
        // An event that is not an ObjectEvent makes this cast throw ClassCastException.
        ObjectEvent objectEvent = (ObjectEvent) event;
        ObjectKey objectId = objectEvent.getObjectId();
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        // delete all the attachments
        attachmentService.deleteAllAttachments(objectId);
    }

    /**
     * @see EventListener#getEventFilter()
     */
    public EventFilter getEventFilter()
    {
        // A new filter instance is returned on every call; it holds no state.
        return new AttachmentEventFilter();
    }

    /**
     * Passes only events where an item in SF is deleted.
     */
    class AttachmentEventFilter implements EventFilter
    {

        /**
         * @see EventFilter#filterPass(Event)
         */
        public boolean filterPass(Event event) throws EventFilterException
        {
            // The category is tested first, so the operation name is compared only for
            // "object.item" events, and it must equal "delete" exactly.
            return event.eventInCategory("object.item")
                   && event.getEventOperation().equals("delete");
        }
    }
}
