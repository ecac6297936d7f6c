/*
 * Wraps one folder preference record as a JSON object that holds a list of plain maps. The creator
 * copies the record's fields into a single map at construction. The no-argument constructor leaves
 * the list empty, which gives an empty folderPreferences array.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.common.FolderPreferenceDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ApiModel(value = "FolderPreferenceEntity", description = "Model to represent Folder Preferences")
@EntityVersion(1)
public class FolderPreferenceEntity extends Entity {

    /**
     * Initialised inline so that both constructors start with an empty, non-null list.
     */
    private List<Map<String, Object>> folderPreferences = new ArrayList<>();

    public FolderPreferenceEntity() {
    }

    @JsonCreator
    public FolderPreferenceEntity(FolderPreferenceDO prefernceDO) {
        createFolderPreference(prefernceDO);
    }

    @ApiModelProperty(required = false)
    @JsonProperty("folderPreferences")
    public List<Map<String, Object>> getfolderPreferences() {
        return folderPreferences;
    }

    /**
     * Flattens the record into one map with eight keys. folderKey and id hold the GUIDs of the
     * record's keys rather than the key objects, so a null folder key or key throws
     * NullPointerException. Other values are copied as returned, including nulls. HashMap gives no
     * fixed key order in the output.
     */
    private void createFolderPreference(FolderPreferenceDO preferenceDO) {
        Map<String, Object> temp = new HashMap<>();
        temp.put("defaultPreference", preferenceDO.getDefaultPreference());
        temp.put("folderKey", preferenceDO.getFolderKey().getGuid());
        temp.put("id", preferenceDO.getKey().getGuid());
        temp.put("name", preferenceDO.getName());
        temp.put("sortColumns", preferenceDO.getSortColumns());
        temp.put("sortOrders", preferenceDO.getSortOrders());
        temp.put("userName", preferenceDO.getUserName());
        temp.put("visibleColumns", preferenceDO.getVisibleColumns());
        folderPreferences.add(temp);
    }
}
