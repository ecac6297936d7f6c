/*
 * Shared constants for the API resources: a log prefix, a time formatter that locks each call, the
 * names of object actions, and the integer codes that sort each request into view, edit, create or
 * invalid.
 */
package com.jalvinex.sf.client.apps.sfmain.api;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApiConstants {

    public static final String LOG_PREFIX = "[API] ";

    /**
     * 12-hour clock with an AM/PM marker, e.g. 14:05:09 formats as "02:05:09 PM". Request threads
     * share it, so each call formats under its lock.
     */
    public static final DateFormat FORMATTER = new SimpleDateFormat("hh:mm:ss a") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };

    public static final String OBJECT_ACTION_ASSOCIATIONS = "associations";

    public static final String OBJECT_ACTION_COMMENTS = "comments";

    public static final String OBJECT_ACTION_DEPENDENCIES = "dependencies";

    public static final String OBJECT_ACTION_ASSIGNEDTO = "assignedTo";

    public static final String OBJECT_ACTION_STATUSUS = "statuses";

    public static final String OBJECT_ACTION_FIELDS = "fields";

    /**
     * Codes run 0 to 3, and zero is also a resource's starting operation type, so a resource reads
     * as invalid until a view or edit handler succeeds; handleRequest has no create branch, so a
     * create request always ends invalid.
     */
    public static final int OPERATION_INVALID = 0;

    public static final int OPERATION_VIEW = 1;

    public static final int OPERATION_EDIT = OPERATION_VIEW+1;

    public static final int OPERATION_CREATE = OPERATION_EDIT+1;

}
