/*
 * A synchronous listener whose only effect is a full clear of the project toolbar cache. It reads
 * neither the event key nor the event contents, so every project's and user's entries go together.
 */
package com.jalvinex.sf.server.apps.sfmain.access.rbac;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.types.SfKey;

public class ProjectToolbarListener implements SynchronousEvent2Listener {
    public void notifySynchronousEvent(SfKey id, Event2 event) throws SfApplicationException {
        // Any event drops the whole toolbar cache.
        ServiceUtil.getCacheService().clearCache("ProjectToolbarCache");
    }
}
