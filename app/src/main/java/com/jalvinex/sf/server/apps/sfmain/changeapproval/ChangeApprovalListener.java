/*
 * When an item is deleted, removes the change transactions that target it by passing the item's
 * GUID to the change approval service.
 */
package com.jalvinex.sf.server.apps.sfmain.changeapproval;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.change.service.ChangeApprovalService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ItemEvent;

public class ChangeApprovalListener implements EventListener {

    //###################################################
    // Public Methods
    //###################################################
    /**
     * @see EventListener#notifyEvent(Event)
     */
    public void notifyEvent(Event event)
            throws  SfApplicationException {

        // The casts require an ItemEvent whose original object is an ItemDO; any other event type
        // throws a ClassCastException, and the removal is not attempted.
        ItemDO itemDO = (ItemDO) ((ItemEvent) event).getOriginalDO();
        ChangeApprovalService changeApprovalService = ServiceUtil.getChangeApprovalService();
        changeApprovalService.removeChangeTransactionByTarget(itemDO.getId().getGuid());
    }

}
