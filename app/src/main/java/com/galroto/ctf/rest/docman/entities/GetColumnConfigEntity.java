/*
 * Builds the column configuration for a folder. It holds a list describing each available column
 * and a list of saved folder preferences, with each row flattened into a plain map for JSON. The
 * three-argument constructor fills those two lists from its inputs, and the no-argument
 * constructor leaves all three lists empty. folderPreferences is not filled by either constructor,
 * so it serialises as an empty array.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.common.model.FolderPreference;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.types.FolderKey;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

@ApiModel(value = "GetColumnConfigEntity", description = "Model to represent custom column configuration")
@EntityVersion(1)
public class GetColumnConfigEntity extends Entity {

    /**
     * Each row has the keys id, value, membername and type.
     */
    private List<Map<String, String>> allColumns = new ArrayList<>();

    private List<Map<String, Object>> preferenceList = new ArrayList<>();

    private List<Map<String, Object>> folderPreferences = new ArrayList<>();

    /**
     * Both helpers append to lists the field initialisers have already created. A null
     * allColumnsMap or preference list throws NullPointerException.
     */
    @JsonCreator
    public GetColumnConfigEntity(Map<String, Map<String, String>> allColumnsMap, List<FolderPreference> prefernces,
            FolderKey folderKey) {
        createAllColumns(allColumnsMap);
        createPreferenceList(prefernces, folderKey);
    }

    public GetColumnConfigEntity() {
    }

    @ApiModelProperty(required = false)
    @JsonProperty("allColumns")
    public List<Map<String, String>> getAllColumns() {

        return allColumns;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("preferenceList")
    public List<Map<String, Object>> getPreferenceList() {

        return preferenceList;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("folderPreferences")
    public List<Map<String, Object>> getfolderPreferences() {
        return folderPreferences;
    }

    /**
     * Turns each column entry into a row. The outer key becomes id, the inner map's name becomes
     * value, and membername and type are copied under the same keys. A missing inner key gives
     * null, and a null inner map throws. Example: entry title mapped to {name: Title, type:
     * String} yields {id: title, value: Title, membername: null, type: String}. Row order follows
     * the iteration order of the supplied map.
     */
    private void createAllColumns(Map<String, Map<String, String>> allColumnsMap) {
        Iterator<String> allColumnsMapIterator = allColumnsMap.keySet().iterator();
        for (Entry<String, Map<String, String>> entry : allColumnsMap.entrySet()) {
            Map<String, String> temp = new HashMap<>();
            String key = entry.getKey();
            Map<String, String> value = entry.getValue();
            temp.put("id", key);
            temp.put("value", value.get("name"));
            temp.put("membername", value.get("membername"));
            temp.put("type", value.get("type"));
            allColumns.add(temp);
        }
    }

    /**
     * Makes one row per preference, in list order. Every row gets the caller's folderKey object
     * rather than a value read from the preference, so its JSON form depends on how that object
     * serialises.
     */
    private void createPreferenceList(List<FolderPreference> preferences, FolderKey folderKey) {
        for (FolderPreference folderPreference : preferences) {
            Map<String, Object> temp = new HashMap<>();
            temp.put("defaultPreference", folderPreference.getDefaultPreference());
            temp.put("folderKey", folderKey);
            temp.put("id", folderPreference.getId());
            temp.put("name", folderPreference.getName());
            temp.put("sortColumns", folderPreference.getSortColumns());
            temp.put("sortOrders", folderPreference.getSortOrders());
            temp.put("userName", folderPreference.getUserName());
            temp.put("visibleColumns", folderPreference.getVisibleColumns());
            preferenceList.add(temp);
        }
    }
}
