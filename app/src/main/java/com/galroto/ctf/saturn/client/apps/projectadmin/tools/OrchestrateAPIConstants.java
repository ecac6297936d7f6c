/*
 * Holds the JSON field names and type values used to map source and tool data to and from the
 * Orchestrate API format; OrchestrateAPIUtil reads them through a static import.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class OrchestrateAPIConstants {
    
    // Commons
    public static final String SOURCE_TYPE = "_type";
    public static final String SOURCE_DISPLAY_NAME = "display_name";
    /**
     * The value "active" is shared with TOOL_STATUS, so the same key serves sources and tools.
     */
    public static final String SOURCE_STATUS = "active";
    
    //Source type
    public static final String SOURCE_BUILD_TYPE = "Build";
    public static final String SOURCE_COMMIT_TYPE = "Commit";
    /**
     * Same value as INTERNAL_COMMIT_SOURCE_TYPE; formatSourceData treats this type like Commit,
     * while parseSourceData gives it only the common fields.
     */
    public static final String SOURCE_INTERNAL_COMMIT_TYPE = "CommitCTF";
    public static final String SOURCE_REVIEW_TYPE = "Review";
    /**
     * Only this type gets the icon, color, schema and tag fields in OrchestrateAPIUtil.
     */
    public static final String SOURCE_XDS_TYPE = "XDS";
    
    //Source specific type
    public static final String SOURCE_BUILD_COMMIT_SOURCE = "associated_commit_source_id";
    public static final String SOURCE_COMMIT_REPO_URI = "repository_uri";
    public static final String SOURCE_REVIEW_ASSOCIATION_PREFIX = "commit_association_prefix";
    public static final String SOURCE_XDS_ASSOCIATED_SOURCE = "associated_activity_source_id";
    public static final String SOURCE_XDS_ICON_URI = "icon_uri";
    public static final String SOURCE_XDS_BACKGROUND_COLOR = "background_color_value";
    public static final String SOURCE_XDS_SCHEMA_ID = "custom_schema_store_id";
    
    //Misc
    public static final String SOURCE_ASSOCIATION_KEY = "source_association_key";
    public static final String SOURCE_QUEUE_SERVER = "queue_server";
    public static final String SOURCE_QUEUE_USERNAME = "queue_username";
    public static final String SOURCE_QUEUE_PASSWORD = "queue_password";
    /**
     * SOURCE_ID and TOOL_ID both map to the key "id".
     */
    public static final String SOURCE_ID = "id";
    
    public static final String TOOL_SERVICE_NAME = "service_name";
    public static final String SOURCE_TOOL_ID = "tool_id";

    
    public static final String TOOL_NAME = "name";
    public static final String TOOL_SOURCE_ID_LIST = "source_ids";
    public static final String TOOL_ID = "id";
    public static final String TOOL_STATUS = "active";


    // Integrations Orchestrate Constants
  public static final String SOURCE_TRACKERSOURCE_TYPE = "TrackerSource";
  public static final String INTERNAL_COMMIT_SOURCE_TYPE = "CommitCTF";
  public static final String SOURCE_XDS_TAG_NAMES = "activity_source_tag_names";

  // Tool Mapping related
  public static final String FIELD_MAPPING = "field_mapping";
  public static final String GROUP_ID = "group_id";
  public static final String PACKET_MAP = "packet_map";
  public static final String PACKET_TYPE = "packet_type";
  public static final String WEBHOOKS = "webhooks";

 
}
