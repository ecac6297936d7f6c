package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetPreference", description = "Model to describe a user preference")
@EntityVersion(1)
public class GetPreferenceEntity extends Entity {

    /**
     * The preferences returned when no single preference is asked for. Each has a default value
     * when the user has none stored.
     */
    public static final String[] KNOWN_PREFERENCES = {
        "monitorNotification", "monitoringCcSelf", "EncodingInExport", "notifyRelationship"
    };

    private final String name;
    private final String value;

    @JsonCreator
    public GetPreferenceEntity(@JsonProperty("name") String name,
                               @JsonProperty("value") String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Preference Name.
     * @return the user's preference name.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * Preference Value.
     * @return the user's preference value.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("value")
    public String getValue() {
        return value;
    }
}
