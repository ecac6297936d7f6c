package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * Options for the root folder tree request; both sets are optional and null when omitted.
 */
@ApiModel(value = "PostRootDocumentFolderTree", description = "Model to specify the options for retrieving root document folder tree")
@EntityVersion (1)
public class PostRootDocumentFolderTreeRequestEntity extends Entity {
    private final Set<String> openedFolderIds;
    private final Set<String> openedFolderPaths;

    // Jackson can build the entity through this constructor because every parameter carries
    // @JsonProperty.
    public PostRootDocumentFolderTreeRequestEntity(@JsonProperty("openedFolderIds") Set<String> openedFolderIds,
                                                   @JsonProperty("openedFolderPaths") Set<String> openedFolderPaths) {
        this.openedFolderIds = openedFolderIds;
        this.openedFolderPaths = openedFolderPaths;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("openedFolderIds")
    public Set<String> getOpenedFolderIds() {
        return openedFolderIds;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("openedFolderPaths")
    public Set<String> getOpenedFolderPaths() {
        return openedFolderPaths;
    }
}
