/*
 * Request body for creating an association: an optional description plus origin and target titles,
 * all plain strings that Jackson binds through the annotated constructor.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

public class CreateAssociationEntity extends Entity{

    private final String description;
    private final String originTitle;
    private final String targetTitle;

    /**
     * Any argument may be null; the constructor stores each value as given and does no checks, so
     * validation has to happen where the entity is consumed.
     */
    @JsonCreator
    public CreateAssociationEntity(
            @JsonProperty("description") String description
            , @JsonProperty("originTitle") String originTitle
            , @JsonProperty("targetTitle") String targetTitle){
        this.description = description;
        this.originTitle = originTitle;
        this.targetTitle = targetTitle;
    }

    /**
     * Marked optional in the API model, so a missing description arrives here as null.
     */
    @ApiModelProperty(value = "Association description", required = false)
    @JsonProperty("description")
    public String getDescription(){
        return this.description;
    }

    @ApiModelProperty(value = "Origin title (relevant only for IAF objects)", required = false)
    @JsonProperty("originTitle")
    public String getOriginTitle(){
        return this.originTitle;
    }

    @ApiModelProperty(value = "Target title (relevant only for IAF objects)", required = false)
    @JsonProperty("targetTitle")
    public String getTargetTitle(){
        return this.targetTitle;
    }
}
