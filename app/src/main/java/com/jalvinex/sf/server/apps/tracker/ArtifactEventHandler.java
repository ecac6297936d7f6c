package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.SfKey;

/**
 * This class is used as an event listener for artifact updates. Whenever an artifact value object
 * is updated this listener stores the updated artifact data through the tracker service.
 */
public class ArtifactEventHandler implements SynchronousEvent2Listener {

	/**
	 * @see SynchronousEvent2Listener#notifySynchronousEvent(SfKey, Event2)
	 */
	public void notifySynchronousEvent(SfKey id, Event2 event) throws SfApplicationException {
		// The "updated.object" property must be an ArtifactDO, or this cast throws
		// ClassCastException.
		ArtifactDO artifact = (ArtifactDO) event.getProperty("updated.object");
		
		// The event key id is not used; the artifact is stored only from the event's updated
		// object.
		ServiceUtil.getTrackerService().setArtifactData(artifact, null, null, true, true, true, false, true);
	}

}
