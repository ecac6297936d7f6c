package com.jalvinex.sf.server.services.event2;

import com.jalvinex.sf.server.services.event.Event;

import java.util.Map;

/**
 * Passes an object event only if a synchronous listener has replaced its updated object (see
 * {@link Event2#updateDO}): the updated object then differs from the one the user submitted, which
 * stays under {@link Event2#USER_UPDATED_OBJECT_FIELD}. Listeners that store the replaced object
 * use this filter so that they run only when there is something to store.
 */
public class IfChangedFilter implements Event2Filter {

    /**
     * The old event alone cannot tell whether the object was replaced.
     */
    public boolean filterPass(Event event) {
        return false;
    }

    public boolean match(Map<String, Object> properties) {
        if (properties == null) {
            return false;
        }
        Object updated = properties.get(Event2.UPDATED_OBJECT_FIELD);
        return updated != null && updated != properties.get(Event2.USER_UPDATED_OBJECT_FIELD);
    }
}
