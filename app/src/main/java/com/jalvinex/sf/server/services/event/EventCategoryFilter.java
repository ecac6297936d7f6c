package com.jalvinex.sf.server.services.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Event filter that passes the events of the categories it is given (a category covers its
 * sub-categories, see {@link Event#eventInCategory(String)}), optionally only for the operations it
 * is given. Subclasses set the categories and operations in their constructor.
 */
public class EventCategoryFilter
    implements EventFilter
{
    private final List<String> mCategories = new ArrayList<String>();
    private final Set<String> mOperations = new HashSet<String>();

    /**
     * Adds a category whose events (and the events of its sub-categories) pass.
     *
     * @param eventCategory The category, e.g. "object.folder"
     * @throws IllegalEventCategoryException if the category is empty or starts or ends with the
     *         category separator
     */
    public void passEventCategory(String eventCategory)
        throws IllegalEventCategoryException
    {
        if (eventCategory == null || eventCategory.length() == 0 ||
            eventCategory.startsWith(Event.CATEGORY_SEPARATOR) || eventCategory.endsWith(Event.CATEGORY_SEPARATOR))
        {
            throw new IllegalEventCategoryException(eventCategory);
        }
        mCategories.add(eventCategory);
    }

    /**
     * Restricts the filter to an operation. Once an operation is given, only events with one of the
     * given operations pass.
     *
     * @param eventOperation The operation, e.g. "delete"
     */
    public void passEventOperation(String eventOperation)
    {
        mOperations.add(eventOperation);
    }

    /**
     * @return true if the event is in one of the categories and, if operations were given, has one
     *         of the operations
     */
    public boolean filterPass(Event event)
    {
        if (!mOperations.isEmpty() && !mOperations.contains(event.getEventOperation()))
        {
            return false;
        }
        for (String category : mCategories)
        {
            if (event.eventInCategory(category))
            {
                return true;
            }
        }
        return false;
    }
}
