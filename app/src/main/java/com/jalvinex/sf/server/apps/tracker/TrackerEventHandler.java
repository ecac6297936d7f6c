/*
 * Takes the tracker from the event's "updated.object" property and writes it back through the
 * tracker service, passing a true flag and an empty session-key array; the handler keeps no state
 * of its own.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

public class TrackerEventHandler implements SynchronousEvent2Listener
{
    public void notifySynchronousEvent( SfKey id, Event2 event ) throws SfApplicationException
    {
        TrackerDO trackerDO = (TrackerDO) event.getProperty( "updated.object" );

        ServiceUtil.getTrackerService().setTrackerData( trackerDO, true, new UserSessionKey[0] );
    }
}
