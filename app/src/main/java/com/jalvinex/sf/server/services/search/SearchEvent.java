package com.jalvinex.sf.server.services.search;

import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.SfKey;

import java.util.Map;

/**
 * Event asking the search indexing to add an object to the search index ("index"), to index it
 * again ("reindex") or to remove it ("deindex"). A recursive request covers what the object
 * contains as well. Search events go through a queue of their own.
 */
public class SearchEvent extends Event {

    private static final long serialVersionUID = 3853012769484330514L;

    /**
     * Event category for search events.
     */
    public static final String SEARCH_CATEGORY = "SearchEvent";

    /**
     * Operation adding an object to the index.
     */
    public static final String INDEX = "index";

    /**
     * Operation indexing an object again.
     */
    public static final String REINDEX = "reindex";

    /**
     * Operation removing an object from the index.
     */
    public static final String DEINDEX = "deindex";

    /**
     * The queue search events go through.
     */
    private static final String SEARCH_QUEUE = "SearchQueue";

    private ObjectKey mObjectKey;

    private boolean mRecursive;

    private Map<String, String> mIndexParam;

    private SearchEvent(String operation, ObjectKey objectKey, boolean recursive, Map<String, String> indexParam) {
        super(SEARCH_CATEGORY, operation);
        mObjectKey = objectKey;
        mRecursive = recursive;
        mIndexParam = indexParam;
    }

    /**
     * Asks for an object to be added to the index.
     *
     * @param objectKey the object
     */
    public static void requestObjectIndex(ObjectKey objectKey) {
        new SearchEvent(INDEX, objectKey, false, null).notifyEvent();
    }

    /**
     * Asks for an object to be indexed again.
     *
     * @param objectKey the object
     */
    public static void requestObjectReindex(ObjectKey objectKey) {
        new SearchEvent(REINDEX, objectKey, false, null).notifyEvent();
    }

    /**
     * Asks for an object, and if recursive what it contains, to be indexed again.
     *
     * @param objectKey the object
     * @param recursive true to index what the object contains as well
     */
    public static void requestObjectReindex(ObjectKey objectKey, boolean recursive) {
        new SearchEvent(REINDEX, objectKey, recursive, null).notifyEvent();
    }

    /**
     * Asks for an object to be indexed again, with parameters describing the change.
     *
     * @param objectKey the object
     * @param indexParam the parameters (operation, document version, transaction ...)
     */
    public static void requestObjectReindex(ObjectKey objectKey, Map<String, String> indexParam) {
        new SearchEvent(REINDEX, objectKey, false, indexParam).notifyEvent();
    }

    /**
     * Asks for an object to be removed from the index.
     *
     * @param objectKey the object
     */
    public static void requestObjectDeindex(ObjectKey objectKey) {
        new SearchEvent(DEINDEX, objectKey, false, null).notifyEvent();
    }

    /**
     * Asks for an object, and if recursive what it contains, to be removed from the index.
     *
     * @param objectKey the object
     * @param recursive true to remove what the object contains as well
     */
    public static void requestObjectDeindex(ObjectKey objectKey, boolean recursive) {
        new SearchEvent(DEINDEX, objectKey, recursive, null).notifyEvent();
    }

    /**
     * @return the object to index
     */
    public ObjectKey getObjectKey() {
        return mObjectKey;
    }

    /**
     * @return true if what the object contains is concerned as well
     */
    public boolean isRecursive() {
        return mRecursive;
    }

    /**
     * @return the parameters describing the change, or null
     */
    public Map<String, String> getIndexParam() {
        return mIndexParam;
    }

    /**
     * @return the object to index
     */
    @Override
    public SfKey getKey() {
        return mObjectKey;
    }

    /**
     * Search events are queued apart from the other events.
     */
    @Override
    public String getEventQueueName() {
        return SEARCH_QUEUE;
    }
}
