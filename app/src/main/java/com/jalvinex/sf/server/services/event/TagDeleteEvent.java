/*
 * Publishes tag deletions: notifyDelete puts the deleted tag into a property map under the
 * Deleted_Tag key, wraps the map in an event whose topic is the tag delete category, and sends it.
 */
package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.common.server.tag.domain.Tag;
import com.jalvinex.sf.server.services.event2.Event2;

import java.util.HashMap;
import java.util.Map;

public class TagDeleteEvent extends Event2{

    private static final long serialVersionUID = 1L;

    public static final String TAG_DELETE_EVENT_CATEGORY = "tagDeleteEvent";
    
    public static final String PROPERTY_DELETED_TAG = "Deleted_Tag";

    
    public TagDeleteEvent( String topic, Map<String, Object> properties, Event oldEvent) {
        // The oldEvent argument is ignored here, so the superclass always receives null as its
        // third argument.
        super(topic, properties, null);
    }

    public static void notifyDelete(Tag tag){
        
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PROPERTY_DELETED_TAG, tag);

        TagDeleteEvent tagEvent = new TagDeleteEvent(TAG_DELETE_EVENT_CATEGORY, properties, null);
        tagEvent.notifyEvent();
    }
}
