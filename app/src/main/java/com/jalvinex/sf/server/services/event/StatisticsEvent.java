package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.SfKey;

/**
 * Event asking the statistics service to count a download of an object of a type (documents,
 * file release files) in a context, the path of the project the object is in.
 */
public class StatisticsEvent
        extends Event {

    private static final long serialVersionUID = 2964720393839530114L;

    /**
     * Event category for statistics events.
     */
    public static final String STATISTICS_CATEGORY = "statistics";

    /**
     * Download event operation.
     */
    public static final String DOWNLOAD = "download";

    private ObjectType mObjectType;

    private String mContext;

    private StatisticsEvent(ObjectType objectType, String context) {
        super(STATISTICS_CATEGORY, DOWNLOAD);
        mObjectType = objectType;
        mContext = context;
    }

    /**
     * Sends a statistics event.
     *
     * @param objectType the type of the object downloaded
     * @param context the path of the project the object is in
     */
    public static void throwStatisticsEvent(ObjectType objectType, String context) {
        new StatisticsEvent(objectType, context).notifyEvent();
    }

    /**
     * @return the type of the object downloaded
     */
    public ObjectType getObjectType() {
        return mObjectType;
    }

    /**
     * @return the path of the project the object is in
     */
    public String getContext() {
        return mContext;
    }

    /**
     * The event concerns no single object; the event service notifies it under a transaction key.
     *
     * @return null
     */
    @Override
    public SfKey getKey() {
        return null;
    }
}
