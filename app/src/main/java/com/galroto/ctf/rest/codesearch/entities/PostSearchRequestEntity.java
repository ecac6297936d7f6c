/*
 * JSON request body holding a search string and an optional file extension filter. Jackson builds
 * it through the annotated constructor, the GET endpoints construct it directly, and validate
 * enforces a non-empty query.
 */
package com.galroto.ctf.rest.codesearch.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Search criteria")
public class PostSearchRequestEntity
{
    private final String query;
    private final String[] extensions;

    @JsonCreator
    @SuppressFBWarnings(value="EI_EXPOSE_REP2")
    public PostSearchRequestEntity(
            @JsonProperty("query") String query,
            @JsonProperty("extensions") String[] extensions)
    {
        this.query = query;
        // The array is stored as given and getExtensions returns the same instance, so changes to
        // it are seen by every holder.
        this.extensions = extensions;
    }

    @ApiModelProperty(value = "search string", required = true)
    @JsonProperty("query")
    public String getQuery()
    {
        return query;
    }

    @ApiModelProperty(value = "file extension filter", required = false)
    @JsonProperty("extensions")
    @SuppressFBWarnings(value="EI_EXPOSE_REP")
    public String[] getExtensions()
    {
        return extensions;
    }

    public void validate() {
        // Only the query is checked, using StringUtil.isEmpty; extensions may be null, as the GET
        // endpoints pass it.
        if (StringUtil.isEmpty(query)) {
            throw new InvalidInputException("query", "Search string cannot be empty");
        }
    }
}
