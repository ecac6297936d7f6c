/*
 * Passes only item delete events that are not part of a project deletion, so that deleting a
 * single item triggers its change-transaction cleanup.
 */
package com.jalvinex.sf.server.apps.sfmain.changeapproval;

import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;

public class ChangeApprovalFilter implements EventFilter {
    
    //###################################################
    // Public Methods
    //###################################################

    
    public boolean filterPass(Event event) throws EventFilterException {
        // All three conditions must hold; an item delete that happens inside a project deletion is
        // rejected.
        if (event.eventInCategory("object.item") && event.getEventOperation().equals("delete") && !event.isProjectDeleteContext()) {
            return true;                            
        }
        else {
            return false;
        }
    }

}
