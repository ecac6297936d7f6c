/*
 * Passes an event only when it is in the object.project category and its operation is delete.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;

/**
 * An event filter that passes project delete events.
 */
public class ProjectMembershipFilter implements EventFilter {
    public boolean filterPass(Event event) throws EventFilterException
	{
		// The category test runs first, so the operation is read only for project events.
		if (event.eventInCategory ("object.project")
				&& event.getEventOperation().equals("delete"))
		{
			return true;
		}
		return false;
	}
}
