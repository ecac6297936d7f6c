/*
 * Builds event topic strings by joining a category, sometimes a subcategory, and a trailing
 * operation wildcard with a dot separator. Most constants are composed from the two base
 * constants, so they share one format such as "RoleGroup.*", while the nested object topics such
 * as "object.user.*" sit under the broader "object.*" prefix.
 */
package com.jalvinex.sf.server.services.event2;

public class Event2Constants { 

    /**
     * Every composed constant below is built from these two values, so changing either one
     * rewrites all those topics at once; for example, OBJECT_EVENT_TOPIC evaluates to "object.*".
     */
    public static final String CATEGORY_SEPARATOR = ".";
    public static final String EVENT_OPERATION_WILDCARD = "*";

    public static final String OBJECT_EVENT_TOPIC = "object" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String PROJECT_MEMBERSHIP_EVENT_TOPIC =
        "ProjectMembership" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String ROLE_EVENT_TOPIC = "RoleEvent" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String ROLE_GROUP_EVENT_TOPIC = "RoleGroup" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String ROLE_MEMBERSHIP_EVENT_TOPIC =
        "RoleMembership" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String ROLE_OPERATION_EVENT_TOPIC =
        "RoleOperation" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String ROLE_USERCLASS_MEMBERSHIP_EVENT_TOPIC =
        "RoleUserClassMembership" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String MASS_UPDATE_ARTIFACTS_EVENT_TOPIC =
        "MassUpdateArtifacts" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String DOC_VERSION_MASS_DELETE_CATEGORY =
        "DocumentVersionEvent" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;

    /**
     * Three-part topics put a subcategory between "object" and the wildcard, so ITEM_EVENT_TOPIC
     * evaluates to "object.item.*".
     */
    public static final String ITEM_EVENT_TOPIC = "object" + CATEGORY_SEPARATOR + "item" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String FOLDER_EVENT_TOPIC = "object" + CATEGORY_SEPARATOR + "folder" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String SEARCH_EVENT_TOPIC = "SearchEvent" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String FILESTORAGE_EVENT_TOPIC = "FileStorageEvent" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String PROJECT_EVENT_TOPIC = "object" + CATEGORY_SEPARATOR + "project" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String STATISTICS_EVENT_TOPIC = "statistics" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD;
    public static final String USER_EVENT_TOPIC = "object" + CATEGORY_SEPARATOR + "user" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD; 
    public static final String USER_PASSWORD_EVENT_TOPIC = "userPassword" + CATEGORY_SEPARATOR + EVENT_OPERATION_WILDCARD; 
    /**
     * These two topics are written as literals rather than composed, so they keep "." and "*" even
     * if the separator or wildcard constants are changed.
     */
    public static final String COMMIT_EVENT_COMMIT_TOPIC = "object.Commit.*"; 
    public static final String COMMIT_EVENT_HIDE_DETAILS_TOPIC = "object.Commit.hide_monitoring_details.*";
    /**
     * This topic has no separator or wildcard suffix, so it is only the bare category name.
     */
    public static final String TAG_DELETE_EVENT_TOPIC = "tagDeleteEvent";
}
