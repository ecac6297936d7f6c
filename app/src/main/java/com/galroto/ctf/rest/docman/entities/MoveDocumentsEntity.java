/*
 * Carries a set of document ids in a request body under the JSON key documentIds; Jackson builds
 * it through the annotated constructor, and the getter hands back the same set.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "MoveDocumentsEntity", description = "Model to take multiple document id")
@EntityVersion(1)
public class MoveDocumentsEntity extends Entity {

    /**
     * Kept by reference as passed in; being a Set, it holds each id at most once.
     */
    private final Set<String> documentIds;

    @JsonCreator
    public MoveDocumentsEntity(@JsonProperty("documentIds") Set<String> documentIds) {
        this.documentIds = documentIds;
    }

    @ApiModelProperty("Document IDs")
    @JsonProperty("documentIds")
    public Set<String> getDocumentIds() {
        return documentIds;
    }
}
