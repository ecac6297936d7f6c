package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Listen for UserDO update events, and remove the user from any document reviews she's assigned to.
 */
public class DocumentUserEventListener implements EventListener {

   /**
    * Listen for UserDO update events, and remove the user from any document reviews she's assigned to when the user's
    * status is changed to removed.
    *
    * @param event Event to handle
    * @throws SfApplicationException
    */
   public void notifyEvent(Event event) throws SfApplicationException {
       DocumentService documentService = ServiceUtil.getDocumentService();
       // Events that are not UserEvent instances are ignored, even if the filter passed them.
       if (event instanceof UserEvent) {
           UserEvent userEvent = (UserEvent) event;
           UserDO originalDO = (UserDO) userEvent.getOriginalDO();
           UserDO updatedDO = (UserDO) userEvent.getUpdateDO();
           // Acts only on the transition into REMOVED. A later update to an already-removed user
           // does not remove reviewers again.
           if (!originalDO.getStatus().equals(UserStatus.REMOVED) && updatedDO.getStatus().equals(UserStatus.REMOVED)) {
               documentService.removeDocumentReviewer(updatedDO, new UserSessionKey[0]);
           }
       }
   }

    /**
     * Get event filter used by this listener.  This filter configures events of interest to the listener.
     *
     * @return EventFilter
     */
    public EventFilter getEventFilter() {
        return new DocumentUserEventFilter();
    }

    /**
     * Passes only "update" operations in the "object.user" category. Other operations never reach
     * notifyEvent.
     */
    class DocumentUserEventFilter implements EventFilter {
        public boolean filterPass(Event event) throws EventFilterException {
            if (event.eventInCategory("object.user") && event.getEventOperation().equals("update")) {
                return true;
            }
            return false;
        }
    }
}
