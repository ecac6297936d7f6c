/*
 * Shared string keys for tracker data: id, text and value entries, icon details, status and effort
 * detail groups, and the ids of the default points and effort fields.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

public class TrackerClientConstants {
    
    /**
     * These three keys name the parts of one entry, an id, a display text and a value.
     */
    public static final String KEY_ID               = "id";
    public static final String KEY_TEXT             = "text";
    public static final String KEY_VALUE            = "value";
    
    public static final String ICON                 = "icon";
    public static final String ICON_TEXT            = "iconText";
    public static final String ICON_PATH            = "iconPath";
    
    public static final String STATUS_DETAILS       = "statusDetails";
    public static final String EFFORT_DETAILS       = "effortDetails";
    
    /**
     * These keys name settings whose values are field ids, not the fields themselves.
     */
    public static final String  DEFAULT_POINTS_FIELD_ID = "defaultPointsFieldId";
    public static final String  DEFAULT_EFFORT_FIELD_ID = "defaultEffortFieldId";

}
