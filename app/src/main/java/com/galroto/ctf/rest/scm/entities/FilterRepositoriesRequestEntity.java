/*
 * Describes the request body for filtering repositories: a sort list, a filter map, and an offset
 * and count for paging. No code here writes the fields, so they are filled only when the body is
 * deserialized through the no-argument constructor.
 */
package com.galroto.ctf.rest.scm.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

@ApiModel(value = "FilterRepositoriesRequest", description = "Model to filter repository entity fields based on values")
@EntityVersion(1)
@SuppressFBWarnings("UWF_UNWRITTEN_FIELD")
public class FilterRepositoriesRequestEntity extends Entity {

    /**
     * Each map in the list is one sort criterion; neither its keys nor the filter map's keys are
     * read or checked here.
     */
    private List<Map<String, Object>> sort;
    private Map<String, Object> filter;
    /**
     * The primitive int reads as 0 when offset is absent, while the boxed count stays null, so
     * callers can tell a missing count apart.
     */
    private int offset;
    private Integer count;

    public FilterRepositoriesRequestEntity() {
        //json
    }

    @ApiModelProperty(required = false)
    @JsonProperty("sort")
    public List<Map<String, Object>> getSort() {
        return sort;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("filter")
    public Map<String, Object> getFilter() {
        return filter;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("offset")
    public int getOffset() {
        return offset;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("count")
    public Integer getCount() {
        return count;
    }

}
