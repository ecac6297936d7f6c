/*
 * Request body for updating an application, carrying the name, description, status, icon file,
 * folder type and folder id as strings bound by Jackson through the @JsonCreator constructor.
 * Construction never rejects input. validate later requires three of the six values and leaves
 * description, iconFile and folderId free to be null.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * A model for updating application.
 */
@ApiModel(value = "PatchApplication", description = "Model for update application")
@EntityVersion(1)
public class PatchApplicationEntity extends Entity {

    private final String name;
    private final String description;
    private final String status;
    private final String iconFile;
    private final String folderType;
    private final String folderId;

    /**
     * Every parameter is optional at this point: a missing JSON property becomes null, and no
     * value is trimmed or checked here.
     */
    @JsonCreator
    public PatchApplicationEntity(@JsonProperty("name") String name,
                                  @JsonProperty("description") String description,
                                  @JsonProperty("status") String status,
                                  @JsonProperty("iconFile") String iconFile,
                                  @JsonProperty("folderType") String folderType,
                                  @JsonProperty("folderId") String folderId) {
        this.name = name;
        this.description = description;
        this.status = status;
        this.iconFile = iconFile;
        this.folderType = folderType;
        this.folderId = folderId;
    }

    /**
     * Checks run in the order name, status, folderType and stop at the first null, throwing a
     * ParameterException that names that property. For example, a body missing both name and
     * status reports only "name". Empty strings pass all three checks, and description, iconFile
     * and folderId are never examined.
     */
    public void validate() {
        if (name == null) {
            throw new ParameterException("name");
        }
        if (status == null) {
            throw new ParameterException("status");
        }
        if (folderType == null) {
            throw new ParameterException("folderType");
        }
    }

    @ApiModelProperty(required = true, dataType = "String", value = "Applicaiton name")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(required = false, dataType = "String", value = "Applicaiton description")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(required = true, dataType = "String", value = "Applicaiton status")
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty(required = true, dataType = "String", value = "Icon file")
    @JsonProperty("iconFile")
    public String getIconFile() {
        return iconFile;
    }

    @ApiModelProperty(required = true, dataType = "String", value = "Folder Type")
    @JsonProperty("folderType")
    public String getFolderType() {
        return folderType;
    }

    @ApiModelProperty(required = false, dataType = "String", value = "Folder id")
    @JsonProperty("folderId")
    public String getFolderId() {
        return folderId;
    }
}
