/*
 * Holds shared taskboard constants: the keys for id, text and value entries, the keys for
 * additional effort field details, the URL root and path, and a maximum swimlane count of 7.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public class TaskBoardConstants {
    public final static String KEY_ID = "id";
    public final static String KEY_TEXT = "text";
    public final static String KEY_VALUE = "value";

    public final static String ADDITIONAL_FIELD_DETAILS_SHOW_SIZE_FIELD = "showSizeField";
    public final static String ADDITIONAL_FIELD_DETAILS_EFFORT_LABEL = "effortLabel";
    public final static String ADDITIONAL_FIELD_DETAILS_EFFORT_VALUE = "effortValue";

    public final static String URL_ROOT = "ctf";
    public final static String URL_PATH = "getTaskBoard";

    public final static int TASKBOARD_MAX_SWIMLANE = 7;
}
