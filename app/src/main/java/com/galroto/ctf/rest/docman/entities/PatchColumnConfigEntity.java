/*
 * Holds a partial update to a saved column preference: display name, folder key, visible column
 * list, sort column and order, and a default flag. It can be built empty or from six values, and
 * each getter fixes its JSON property name. The Swagger required=false marks only document the
 * fields as optional and enforce nothing.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ColumnConfigUpdateRequest", description = "Model to update  preferences")
@EntityVersion(1)
public class PatchColumnConfigEntity extends Entity {

    private String name;
    private String folderKey;
    /**
     * key is not among the six-argument constructor's parameters, so an entity built that way
     * keeps key null.
     */
    private String key;
    private List<String> visibleColumns;
    /**
     * A primitive, so it is never null; the no-argument constructor leaves it false.
     */
    private boolean defaultPreference;
    private String sortColumn;
    private String sortOrder;

    public PatchColumnConfigEntity() {
    }

    /**
     * Takes the default flag as defaultPre and the sort column as sortCol; the list is stored by
     * reference, not copied.
     */
    public PatchColumnConfigEntity(final String name, final String folderKey, final List<String> visibleColumns,
            final boolean defaultPre, String sortCol, String sortOrder) {
        this.name = name;
        this.folderKey = folderKey;
        this.visibleColumns = visibleColumns;
        this.defaultPreference = defaultPre;
        this.sortColumn = sortCol;
        this.sortOrder = sortOrder;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("folderKey")
    public String getFolderKey() {
        return folderKey;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("visibleColumns")
    public List<String> getVisibleColumns() {
        return visibleColumns;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("defaultPreference")
    public boolean isDefaultPreference() {
        return defaultPreference;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("sortColumn")
    public String getSortColumn() {
        return sortColumn;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("sortOrder")
    public String getSortOrder() {
        return sortOrder;
    }

}
