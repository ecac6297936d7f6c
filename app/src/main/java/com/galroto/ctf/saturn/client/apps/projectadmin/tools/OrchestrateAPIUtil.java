/*
 * Converts source records between client-side field names such as displayName and the API's names
 * such as display_name. parseSourceData maps client names to API names before a request, and
 * formatSourceData maps an API reply back. Both copy the common fields first and then the extra
 * fields for the source's type.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import static com.galroto.ctf.saturn.client.apps.projectadmin.tools.OrchestrateAPIConstants.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class OrchestrateAPIUtil {

    /**
     * Method to convert Source details data into the Orchestrate API format.
     */
    public static JSONObject parseSourceData(JSONObject sourceObject) {
        JSONObject inputData = new JSONObject();
        // A missing type key makes toString throw NullPointerException, so callers must always
        // supply it.
        String sourceType = sourceObject.get("type").toString();
        inputData.put(SOURCE_TYPE, sourceType);
        inputData.put(SOURCE_DISPLAY_NAME, sourceObject.get("displayName"));
        inputData.put(SOURCE_STATUS, sourceObject.get("active"));
        inputData.put(SOURCE_ID, sourceObject.get("id"));

        // tool_id is copied only when present, so a source without a tool sends no tool_id key at
        // all.
        if (sourceObject.get("tool_id") != null) {
            inputData.put(SOURCE_TOOL_ID, sourceObject.get("tool_id"));
        }

        // Types with no case here, such as CommitCTF or TrackerSource, carry only the common
        // fields.
        switch (sourceType) {
            case SOURCE_BUILD_TYPE:
                inputData.put(SOURCE_BUILD_COMMIT_SOURCE, sourceObject.get("commitSource"));
                break;
            case SOURCE_COMMIT_TYPE:
                inputData.put(SOURCE_COMMIT_REPO_URI, sourceObject.get("repositoryURL"));
                break;
            case SOURCE_REVIEW_TYPE:
                inputData.put(SOURCE_REVIEW_ASSOCIATION_PREFIX, sourceObject.get("associationPrefix"));
                break;
            case SOURCE_XDS_TYPE:
                inputData.put(SOURCE_XDS_ASSOCIATED_SOURCE, sourceObject.get("activitySourceID"));
                // Only the first selected icon is used, its path becoming the icon URI; the list
                // must hold LinkedHashMap entries or the cast fails.
                List selectedIconsList = (ArrayList) sourceObject.get("customIcon");
                if (selectedIconsList != null && selectedIconsList.size() > 0) {
                    LinkedHashMap selectedIcon = (LinkedHashMap) selectedIconsList.get(0);
                    inputData.put(SOURCE_XDS_ICON_URI, selectedIcon.get("path"));
                }
                inputData.put(SOURCE_XDS_BACKGROUND_COLOR, sourceObject.get("customColor"));
                inputData.put(SOURCE_XDS_SCHEMA_ID, sourceObject.get("custom_schema_store_id"));
                // Tags are sent only when given, so a source without tagsList sends no tag key.
                if (sourceObject.get("tagsList") != null) {
                    inputData.put(SOURCE_XDS_TAG_NAMES, sourceObject.get("tagsList"));
                }
                break;
        }

        JSONObject inputSource = new JSONObject();
        inputSource.put("source", inputData);
        return inputData;
    }

    /**
     * Method to format Source details data returned by the Orchestrate API.
     */
    public static final JSONObject formatSourceData(JSONObject sourceJSON) {

        JSONObject formatedSourceJSON = new JSONObject();
        // A reply without _type yields an empty object rather than an error.
        if (sourceJSON.get(SOURCE_TYPE) != null) {
            String sourceType = sourceJSON.get(SOURCE_TYPE).toString();
            formatedSourceJSON.put("type", sourceType);
            formatedSourceJSON.put("displayName", sourceJSON.get(SOURCE_DISPLAY_NAME));
            formatedSourceJSON.put("active", sourceJSON.get(SOURCE_STATUS));
            switch (sourceType) {
                case SOURCE_BUILD_TYPE:
                    formatedSourceJSON.put("commitSource", sourceJSON.get(SOURCE_BUILD_COMMIT_SOURCE));
                    break;
                case SOURCE_COMMIT_TYPE:
                    formatedSourceJSON.put("repositoryURL", sourceJSON.get(SOURCE_COMMIT_REPO_URI));
                    break;
                // The internal commit type is mapped the same way as Commit, exposing its
                // repository URL.
                case SOURCE_INTERNAL_COMMIT_TYPE:
                    formatedSourceJSON.put("repositoryURL", sourceJSON.get(SOURCE_COMMIT_REPO_URI));
                    break;
                case SOURCE_REVIEW_TYPE:
                    formatedSourceJSON.put("associationPrefix", sourceJSON.get(SOURCE_REVIEW_ASSOCIATION_PREFIX));
                    break;
                case SOURCE_XDS_TYPE:
                    formatedSourceJSON.put("activitySourceID", sourceJSON.get(SOURCE_XDS_ASSOCIATED_SOURCE));
                    formatedSourceJSON.put("path", sourceJSON.get(SOURCE_XDS_ICON_URI));
                    formatedSourceJSON.put("customColor", sourceJSON.get(SOURCE_XDS_BACKGROUND_COLOR));
                    formatedSourceJSON.put("custom_schema_store_id", sourceJSON.get(SOURCE_XDS_SCHEMA_ID));
                    break;
            }
            // These fields are copied for every type; keys absent from the reply end up present
            // with null values.
            formatedSourceJSON.put("sourceAssociationKey", sourceJSON.get(SOURCE_ASSOCIATION_KEY));
            formatedSourceJSON.put("queueServer", sourceJSON.get(SOURCE_QUEUE_SERVER));
            formatedSourceJSON.put("queueUsername", sourceJSON.get(SOURCE_QUEUE_USERNAME));
            formatedSourceJSON.put("queuePassword", sourceJSON.get(SOURCE_QUEUE_PASSWORD));
            formatedSourceJSON.put("queuePassword", sourceJSON.get(SOURCE_QUEUE_PASSWORD));
            formatedSourceJSON.put("id", sourceJSON.get(SOURCE_ID));
            formatedSourceJSON.put("tool_id", sourceJSON.get(SOURCE_TOOL_ID));
            // The tag names come back under tags, not tagsList as parseSourceData reads them; e.g.
            // a reply {_type: Build, associated_commit_source_id: 7} gives type Build,
            // commitSource 7 and nulls for the other copied fields.
            formatedSourceJSON.put("tags", sourceJSON.get(SOURCE_XDS_TAG_NAMES));
        }
        return formatedSourceJSON;
    }
}
