/*
 * Reacts to edits of a tracker's status field by stamping or clearing the close dates of
 * artifacts. notifyEvent compares the meta status class of each status value before and after the
 * edit. Values whose class changed to "Open" have their artifacts' close date cleared; values
 * whose class changed to anything else get the current time. The nested filter lets through only
 * object.field events on a field named status.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventFilterException;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.FieldEvent;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Stores the date in which an artifact is closed. Listens for Meta Status
 * changes of status field values and updates the close date of the
 * affected artifacts.
 * 
 */
public class ArtifactCloseDateEventListener implements EventListener
{
    public void notifyEvent(Event event)
    {
        // The casts assume an object.field event carrying FieldDO objects, the kind the nested
        // filter admits.
        FieldEvent fieldEvent = (FieldEvent) event;
        FieldDO originalObject = (FieldDO) fieldEvent.getOriginalDO();
        FieldDO update = (FieldDO) fieldEvent.getUpdateDO();
        Map originalMap = new HashMap();
        Map updateMap = new HashMap();
        Iterator itr = null;
        Set toMark = new HashSet();
        Set toUnmark = new HashSet();

        // Build up a map of all field values in the original
        itr = Arrays.asList(originalObject.getFieldValues()).iterator();
        while (itr.hasNext())
        {
            FieldValueDO fvdo = (FieldValueDO) itr.next();
            // Maps each field value id to its meta status class string.
            originalMap.put(fvdo.getId(), fvdo.getValueClass());
        }

        // Build up a map of all field values in the update
        itr = Arrays.asList(update.getFieldValues()).iterator();
        while (itr.hasNext())
        {
            FieldValueDO fvdo = (FieldValueDO) itr.next();
            updateMap.put(fvdo.getId(), fvdo.getValueClass());
        }

        // Loop through the current (updated) values and compare.
        itr = updateMap.entrySet().iterator();
        while (itr.hasNext())
        {
            Map.Entry entry = (Map.Entry) itr.next();
            
            // Check if it was the case that we previously contained the key and the meta value has changed.
            if (originalMap.containsKey(entry.getKey()) && !((String) entry.getValue()).equals(originalMap.get(entry.getKey())))
            {
                // Any class other than exactly "Open" counts as closed, so a move between two
                // non-open classes also stamps the close date with now.
                if ("Open".equals((String) entry.getValue()))
                {
                    toUnmark.add((FieldValueKey) entry.getKey());
                }
                else
                {
                    toMark.add((FieldValueKey) entry.getKey());
                }
            }
        }
        
        TrackerService trackerService = ServiceUtil.getTrackerService();
        // A single timestamp is shared by every artifact closed by this event.
        Date now = new Date();
        
        // Mark artifacts as "closed" that need to be
        try
        {
            for (itr = toMark.iterator(); itr.hasNext();)
            {
                FieldValueKey beingClosed = (FieldValueKey) itr.next();
                // Sets the close date for this status value's artifacts to now.
                trackerService.setCloseDateToArtifactsByStatus(beingClosed, now, new UserSessionKey[0]);
            }
            
            // Unmark old artifacts that are being re-opened
            for (itr = toUnmark.iterator(); itr.hasNext();)
            {
                FieldValueKey beingReopened = (FieldValueKey) itr.next();
                // A null date clears the close date for the reopened status value.
                trackerService.setCloseDateToArtifactsByStatus(beingReopened, null, new UserSessionKey[0]);
            }
        }
        catch (VersionMismatchException exception)
        {
            // Each checked failure is wrapped in an unchecked SfSystemException that keeps its
            // message and cause, since notifyEvent declares no checked exceptions.
            throw new SfSystemException(exception.getMessage(), exception);
        }
        catch (FieldValueLengthException exception)
        {
            throw new SfSystemException(exception.getMessage(), exception);
        }
        catch (NoSuchObjectException exception)
        {
            throw new SfSystemException(exception.getMessage(), exception);
        }
        catch (InvalidUsernameException exception)
        {
            throw new SfSystemException(exception.getMessage(), exception);
        }
    }

    public static class ArtifactCloseDateEventFilter implements EventFilter
    {
        public boolean filterPass(Event event) throws EventFilterException
        {
            boolean pass = false;
            if (event.eventInCategory("object.field"))
            {
                FieldEvent fieldEvent = (FieldEvent) event;
                FieldDO field = (FieldDO) fieldEvent.getOriginalDO();
                // Only the original field's name is checked, and case matters: a field named
                // "Status" does not pass.
                pass = ("status".equals(field.getName()));
            }

            return pass;
        }
    }
}
