/*
 * Request body for filtering documents. It holds a list of sort maps, a free-form filter map, and
 * offset and count paging values, all exposed read-only through getters.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

@ApiModel(value = "FilterDocumentsRequest", description = "Model to filter document entity fields based on values")
@EntityVersion(1)
public class FilterDocumentsRequestEntity extends Entity {
    /**
     * Each sort element and the filter are untyped String-to-Object maps, so nothing here checks
     * their keys or value types.
     */
    private List<Map<String, Object>> sort;
    private Map<String, Object> filter;
    /**
     * Primitive ints default to 0 when not set, so an offset or count of 0 cannot be told apart
     * from an absent value.
     */
    private int offset;
    private int count;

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
    public int getCount() {
        return count;
    }
}
