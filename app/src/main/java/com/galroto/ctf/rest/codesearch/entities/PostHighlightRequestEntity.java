/*
 * Request body for highlighting search hits: the usual search criteria plus a JSON list named
 * document_ids, which validation requires to hold at least one entry.
 */
package com.galroto.ctf.rest.codesearch.entities;

import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "Search criteria for highlighting results")
public class PostHighlightRequestEntity extends PostSearchRequestEntity
{

    private final List<String> ids;

    @JsonCreator
    public PostHighlightRequestEntity(
            @JsonProperty("query") String query,
            @JsonProperty("extensions") String[] extensions,
            @JsonProperty("document_ids") List<String> ids)
    {
        super(query, extensions);
        // The list is kept as given, with no copy, and getDocumentIds returns that same instance.
        this.ids = ids;
    }

    @ApiModelProperty(value = "document IDs", required = true)
    @JsonProperty("document_ids")
    public List<String> getDocumentIds()
    {
        return ids;
    }

    @Override
    public void validate() 
    {
        // The query check runs first, so a request missing both the query and the ids reports the
        // query error.
        super.validate();
        if (ids == null || ids.size() == 0) {
            throw new InvalidInputException("document_ids", "At least one document ID is required");
        }
    }
}
