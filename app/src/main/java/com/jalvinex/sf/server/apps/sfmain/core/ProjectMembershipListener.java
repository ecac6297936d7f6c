/*
 * Deletes, for a project event, every pending membership add request and then every pending remove
 * request recorded for the event's original project. It does not check the event operation itself,
 * so every event delivered to it is treated as the removal of that project. The event must be a
 * ProjectEvent, or the cast fails.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestList;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestRow;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ProjectEvent;
import com.jalvinex.sf.server.types.ProjectMembershipRequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

/**
 * An event listener that removes the pending membership requests of a deleted project.
 */
public class ProjectMembershipListener implements EventListener {
    
    /**
     * Looked up once per listener and shared by every notifyEvent call.
     */
    private CoreService coreService = null;
    
    public ProjectMembershipListener () {
        coreService = ServiceUtil.getCoreService ();
    }
    
	public void notifyEvent(Event event) throws SfApplicationException {
		ProjectEvent projectEvent = (ProjectEvent)event;
        // The project key comes from the original DO, so the event must carry one.
        ProjectDO projectDO = (ProjectDO) projectEvent.getOriginalDO ();
        
        // remove the add and remove requests for the removed project
        ProjectMembershipRequestList addRequestList = coreService.listPendingProjectMembershipAddRequests (projectDO.key(), null, -1, new UserSessionKey[0]);
        // Each row's guid is wrapped in a request key so that the request can be removed one at a
        // time.
        for (Iterator i=addRequestList.iterator(); i.hasNext();) {
            ProjectMembershipRequestRow row=(ProjectMembershipRequestRow)i.next();
            try {
                coreService.removeProjectMembershipRequest(new ProjectMembershipRequestKey (row.getId().getGuid()));
            } catch (NoSuchObjectException obe) {
                throw new SfSystemException (obe);
            }
        }
        // Remove requests are listed only after every add request has been removed.
        ProjectMembershipRequestList removeRequestList = coreService.listPendingProjectMembershipRemoveRequests (projectDO.key(), null, -1, new UserSessionKey[0]);
        for (Iterator i=removeRequestList.iterator(); i.hasNext();) {
            ProjectMembershipRequestRow row=(ProjectMembershipRequestRow)i.next();
            try {
                coreService.removeProjectMembershipRequest(new ProjectMembershipRequestKey (row.getId().getGuid()));
            } catch (NoSuchObjectException obe) {
                throw new SfSystemException (obe);
            }
        }
	}
}
