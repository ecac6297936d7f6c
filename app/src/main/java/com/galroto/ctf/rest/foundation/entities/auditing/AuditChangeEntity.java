/*
 * Holds one audited property change: the property's name and type, its old and new values as
 * strings, and whether it is a user-defined field, all fixed at construction. Two optional maps
 * carry per-item detail records for the old and new sides, keyed by an item identifier. The maps
 * are filled through the keyed setters after construction and start null, so an entity with no
 * details serializes without those properties.
 */
package com.galroto.ctf.rest.foundation.entities.auditing;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

@ApiModel(value = "Audit Change", description = "Represents a change on an object's property")
@JsonTypeName("audit-change")
@EntityVersion(1)
public class AuditChangeEntity extends AbstractEntity {

    private final String propertyName;
    private final String propertyType;
    private final String oldValue;
    private final String newValue;
    private final boolean flexField;

    /**
     * The outer key identifies one referenced item, such as an attachment id or username, and the
     * inner map holds that item's fields. It stays null until setOldValueData first receives
     * non-null data.
     */
    private Map<String, Map<String, String>> oldValueData;
    private Map<String, Map<String, String>> newValueData;

    @JsonCreator
    public AuditChangeEntity(@JsonProperty("propertyName") String propertyName,
                             @JsonProperty("propertyType") String propertyType,
                             @JsonProperty("oldValue") String oldValue,
                             @JsonProperty("newValue") String newValue,
                             @JsonProperty("flexField") boolean flexField) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.flexField = flexField;
        // The detail maps are never constructor inputs, so they stay null until a setter adds an
        // entry.
        this.oldValueData = null;
        this.newValueData = null;
    }

    @ApiModelProperty(value = "Name of the changed property", required = true)
    @JsonProperty("propertyName")
    public String getPropertyName() {
        return propertyName;
    }

    @ApiModelProperty(value = "Type of the changed property", required = true)
    @JsonProperty("propertyType")
    public String getPropertyType() {
        return propertyType;
    }

    @ApiModelProperty(value = "Value of the property before this change", required = true)
    @JsonProperty("oldValue")
    public String getOldValue() {
        return oldValue;
    }

    @ApiModelProperty(value = "Value of the property after this change", required = true)
    @JsonProperty("newValue")
    public String getNewValue() {
        return newValue;
    }

    @ApiModelProperty(value = "Whether this property is a user-defined field", required = true)
    @JsonProperty("flexField")
    public boolean isFlexField() {
        return flexField;
    }

    /**
     * With NON_EMPTY, Jackson leaves this property out when the map is null or has no entries,
     * which covers both a map that was never set and one emptied by removals.
     */
    @ApiModelProperty(value = "Old value specific details", required = false)
    @JsonProperty("oldValueData")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, Map<String, String>> getOldValueData() {
        return oldValueData;
    }

    @ApiModelProperty(value = "New value specific details", required = false)
    @JsonProperty("newValueData")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Map<String, Map<String, String>> getNewValueData() {
        return newValueData;
    }

    /**
     * Null data removes the entry for key, and does nothing when the map was never created or
     * lacks the key. Non-null data creates the map if needed and replaces any earlier entry under
     * the same key. Removing the last entry leaves an empty map, not null.
     */
    @JsonIgnore
    public void setOldValueData(String key, Map<String, String> data) {
        if (data == null) {
            if ((oldValueData != null) && oldValueData.containsKey(key)) {
                oldValueData.remove(key);
            }
        } else {
            if (oldValueData == null) {
                oldValueData = new HashMap<>();
            }
            oldValueData.put(key, data);
        }
    }

    /**
     * Follows the same add, replace and remove rules as setOldValueData, applied to the new-value
     * map.
     */
    @JsonIgnore
    public void setNewValueData(String key, Map<String, String> data) {
        if (data == null) {
            if ((newValueData != null) && newValueData.containsKey(key)) {
                newValueData.remove(key);
            }
        } else {
            if (newValueData == null) {
                newValueData = new HashMap<>();
            }
            newValueData.put(key, data);
        }
    }
}
