/*
 * Request body listing the item strings to monitor, read by Jackson from the items key and exposed
 * under the same key.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashSet;
import java.util.Set;

@ApiModel(value = "MonitorItems", description = "Model to monitor list of Items")
@EntityVersion(1)
public class MonitorItemsEntity extends Entity {
    private Set<String> items;

    @JsonCreator
    public MonitorItemsEntity(@JsonProperty("items") Set<String> items) {
        // A missing or null items field becomes an empty HashSet, so getItems never returns null.
        this.items = items == null ? new HashSet<>() : items;
    }

    @ApiModelProperty("Items to monitor")
    @JsonProperty("items")
    public Set<String> getItems() {
        return this.items;
    }
}
