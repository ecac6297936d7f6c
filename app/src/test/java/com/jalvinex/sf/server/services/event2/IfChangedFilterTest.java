/*
 * Checks that IfChangedFilter matches an event's properties only when the updated object is a
 * different object from the one the user submitted.
 */
package com.jalvinex.sf.server.services.event2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IfChangedFilterTest {

    @Test
    public void passesOnlyWhenTheUpdatedObjectWasReplaced() {
        IfChangedFilter filter = new IfChangedFilter();
        Object submitted = new Object();
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(Event2.USER_UPDATED_OBJECT_FIELD, submitted);
        properties.put(Event2.UPDATED_OBJECT_FIELD, submitted);
        // Both fields hold the same instance, so nothing changed and the filter does not match.
        assertFalse(filter.match(properties));

        properties.put(Event2.UPDATED_OBJECT_FIELD, new Object());
        assertTrue(filter.match(properties));

        // The filter does not match a map that holds neither field, and filterPass does not pass a
        // null event.
        assertFalse(filter.match(new HashMap<String, Object>()));
        assertFalse(filter.filterPass(null));
    }
}
