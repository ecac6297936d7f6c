/*
 * Carries the ids of documents to copy from, read from the JSON key copyFromIds through the
 * annotated constructor.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "PostDocumentsEntity", description = "Model to take multiple document ids")
@EntityVersion(1)
public class PostDocumentsEntity extends Entity {

    /**
     * Kept by reference as passed in; being a Set, it holds each id at most once, so naming a
     * document twice yields one entry.
     */
    private final Set<String> copyFromIds;

    @JsonCreator
    public PostDocumentsEntity(@JsonProperty("copyFromIds") Set<String> copyFromIds) {
        this.copyFromIds = copyFromIds;
    }

    @ApiModelProperty("Copy document IDs")
    @JsonProperty("copyFromIds")
    public Set<String> getCopyFromIds() {
        return copyFromIds;
    }

}
