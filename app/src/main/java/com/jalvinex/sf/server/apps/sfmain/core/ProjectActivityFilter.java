package com.jalvinex.sf.server.apps.sfmain.core;

import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.types.ArtifactHistoryType;

import java.util.Map;

/**
 * Returns true for events that are associated with a project
 */
public class ProjectActivityFilter implements Event2Filter
{
    /**
     * Returns true if the event is an object in a project (item, folder, or project)
     * @param event the event to check
     * @return boolean true if the event is an object in a project, false otherwise
     */
    public boolean filterPass(Event event)
    {
        // project activity checks for the event being from an item, folder, or project
        if ( !event.eventInCategory("object.item") && !event.eventInCategory("object.folder") && !event.eventInCategory("object.project") )
            return false;

        // project activity does not check the activity if is from artifact history
        if ( ArtifactHistoryType.getType().equals(((ObjectEvent) event).getObjectType()) )
            return false;

        // looks like it is a event that needs to pass the check
        return true;
    }

    /**
     * Property-map matching never passes; events get through this filter only via filterPass.
     */
    public boolean match(Map<String, Object> properties) {
        return false; // Not implemented
    }
}
