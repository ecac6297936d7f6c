/*
 * Reports the outcome of a monitoring request as two sets of ids: those that were monitored
 * successfully and those found invalid.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * Model to describe successfully monitored items and invalid items.
 */
@ApiModel(value = "GetItems", description = "Model to describe successfully monitored items and invalid items")
@EntityVersion(1)
public class GetMonitorItemsEntity extends Entity {
    /**
     * Fields are singular in Java but serialized under the plural names successIds and invalidIds.
     * The sets are held and returned by reference.
     */
    private Set<String> successId;
    private Set<String> invalidId;

    /**
     * Either set may be null; the constructor stores whatever it is given.
     */
    @JsonCreator
    public GetMonitorItemsEntity(@JsonProperty("successIds") Set<String> successId,
                                 @JsonProperty("invalidIds") Set<String> invalidId) {
        this.successId = successId;
        this.invalidId = invalidId;
    }

    @ApiModelProperty("Success ids")
    @JsonProperty("successIds")
    public Set<String> getSuccessId() {
        return this.successId;
    }

    @ApiModelProperty("Invalid ids")
    @JsonProperty("invalidIds")
    public Set<String> getInvalidId() {
        return this.invalidId;
    }
}
