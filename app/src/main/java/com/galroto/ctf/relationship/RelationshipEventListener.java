/*
 * Removes the relationships attached to an object when that object is deleted, by listening for
 * delete events in the object category. The framework gets a filter from getEventFilter and
 * delivers matching events to notifyEvent. That method looks up the relationship service, reads
 * the deleted object's key and type, and asks the service to delete all of that object's
 * relationships, passing on whether the delete happens inside a project delete.
 */
package com.galroto.ctf.relationship;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventCategoryFilter;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.IllegalEventCategoryException;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.RelationshipType;
import com.jalvinex.sf.server.types.UserType;

public class RelationshipEventListener implements EventListener
{

   @Override
   public void notifyEvent(Event event) throws SfApplicationException
   {
      RelationshipService relationshipService = ServiceUtil.getRelationshipService();
      // The cast assumes each delivered event is an ObjectEvent, and any other event type throws
      // ClassCastException here.
      ObjectEvent objectEvent = (ObjectEvent)event;

      ObjectKey objectKey = objectEvent.getObjectId();
      ObjectType objectType = objectKey.getObjectType();
      boolean isProjectDeleteContext = objectEvent.isProjectDeleteContext();

      // Deleting a relationship or a user triggers no cleanup, so relationships that refer to such
      // objects stay untouched.
      if (objectType != RelationshipType.getType() && objectType != UserType.getType())
      {
         try
         {
            relationshipService.deleteAllRelationships(objectKey, isProjectDeleteContext);
         }
         catch (NoSuchObjectException ex)
         {
            // Nothing to delete; ignored.
         }
      }
   }

   public EventFilter getEventFilter()
   {
      return new RelationshipEventFilter();
   }

   class RelationshipEventFilter extends EventCategoryFilter
   {
      public RelationshipEventFilter()
      {
         try
         {
            // Both restrictions apply together, so only delete operations in the object category
            // pass. If a name is rejected, the exception is rethrown wrapped in SfSystemException.
            passEventCategory("object");
            passEventOperation("delete");
         }
         catch (IllegalEventCategoryException ex)
         {
            throw new SfSystemException(ex);
         }
      }
   }
}
