/*
 * String constants for the Orchestrate integration: JSON key names for tracker and work item
 * payloads, event type names, the API version, queue credential field names and HTTP header
 * values. The class holds no logic or state, and other code refers to these names when building or
 * reading JSON and requests. Keeping every literal here means a renamed key changes in one place.
 */
package com.galroto.ctf.orchestrate;

import java.util.Arrays;
import java.util.List;

/*
 * Constants used by the Orchestrate integration.
 */
public class OrchestrateConstants {

    // Tracker data structure specific JSON keys
    public static final String TS_TRACKER_KEY = "key";
    public static final String TS_TRACKER_NAME = "name";
    public static final String TS_TRACKER_ICON = "icon";
    public static final String TS_TRACKER_REGEX = "regex";
    public static final String TS_TRACKER_ID = "id";
    /**
     * This constant has the value "id", as do TS_TRACKER_ID, WI_ID and SOURCE_ID. Which meaning
     * applies depends on the JSON object being read.
     */
    public static final String TS_TRACKER_STATUS_ID = "id";
    public static final String TS_TRACKER_STATUSES = "statuses";
    public static final String TS_TRACKER_URL = "url";
    public static final String TS_TRACKER = "tracker";

    // Common WorkItem structure specific JSON keys
    public static final String WI_ID = "id";
    public static final String WI_TAGS = "tags";
    public static final String WI_CLOSED = "closed";
    public static final String WI_DELETED = "deleted";
    public static final String WI_SUMMARY = "summary";
    public static final String WI_PRIORITY = "priority";
    public static final String WI_STATUS_ID = "status_id";
    public static final String WI_CREATED_BY = "created_by";
    public static final String WI_UPDATED_BY = "updated_by";
    public static final String WI_TRACKER_ID = "tracker_id";
    public static final String WI_ASSIGNED_TO = "assigned_to";
    public static final String WI_DESCRIPTION = "description";
    public static final String WI_CREATION_TIME = "creation_time";

    // Event queue specific
    public static final List<String> EVENTQ_OPERATION_NAMES = Arrays.asList("Pipeline create",
            "Pipeline edit", "Pipeline read", "Reporting api", "Pipeline api", "Pipeline trusted association");

    public static final String EVENT_TIME = "event_time";
    public static final String WORK_ITEM_TYPE = "work_item";
    public static final String TRACKER_STATE_TYPE = "workitem_settings";
    public static final String COMMIT_DATA = "commit_data";

    // Orchestrate JSON structure specific
    public static final String API_VERSION_KEY = "api_version";
    /**
     * The version is the string "1", not a number, so JSON built with it gets a string value.
     */
    public static final String API_VERSION = "1";

    // Orchestrate session id and queue details specific
    public static final String QUEUE_SERVER = "queue_server";
    /**
     * These three names are also gathered, in server, username, password order, into
     * ORCHESTRATE_QUEUE_DETAILS_ARRAY.
     */
    public static final String QUEUE_USERNAME = "queue_username";
    public static final String QUEUE_PASSWORD = "queue_password";
    public static final String SOURCE_ID = "id";
    public static final String SOURCE_ASSOCIATION_KEY = "source_association_key";

    // Constants
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * CONTENT_TYPE and MIME_TYPE together make the header "Content-Type: application/json", and
     * ORCHESTRATE_SESSION is a separate custom header name.
     */
    public static final String MIME_TYPE = "application/json";
    public static final String ORCHESTRATE_SESSION = "X-Orchestrate-Session";
    public static final String SOURCE = "source";

    //List of Orchestrate queue fields
    public static final String[] ORCHESTRATE_QUEUE_DETAILS_ARRAY = new String[] {QUEUE_SERVER,
            QUEUE_USERNAME, QUEUE_PASSWORD };

}
