/*
 * Request body for creating a tracker, read from JSON by Jackson through the annotated constructor
 * and exposed to Swagger and serialization through the getters. The only transformation on input
 * is trimming the title. validate then rejects a request whose title is empty, so callers must
 * invoke it before using the values.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PostTracker", description = "Model to create a tracker")
@EntityVersion(1)
public class PostTrackerEntity extends Entity {

    private final String name;
    private final String title;
    private final String description;
    private final String icon;
    private final String trackerUnitId;
    /**
     * Boxed Boolean so that a request without autosumForeignChildren stays null and can be told
     * apart from an explicit false.
     */
    private final Boolean autosumForeignChildren;

    @JsonCreator
    public PostTrackerEntity(
            @JsonProperty("name") String name, @JsonProperty("title") String title,
            @JsonProperty("description") String description, @JsonProperty("icon") String icon,
            @JsonProperty("trackerUnitId") String trackerUnitId,
            @JsonProperty("autosumForeignChildren") Boolean autoSumChildren) {
        this.name = name;
        // Trimming keeps surrounding whitespace out of the stored title, and a blank title reaches
        // validate as an empty string. A null title stays null instead of failing here.
        this.title = title != null ? title.trim(): title;
        this.description = description;
        this.icon = icon;
        this.trackerUnitId = trackerUnitId;
        this.autosumForeignChildren = autoSumChildren;
    }

    @ApiModelProperty("Tracker name")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value = "Tracker title", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }
    
    @ApiModelProperty("Tracker description")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }
    
    @ApiModelProperty("Tracker icon")
    @JsonProperty("icon")
    public String getIcon() {
        return icon;
    }
    
    @ApiModelProperty("Tracker unit id")
    @JsonProperty("trackerUnitId")
    public String getTrackerUnitId() {
        return trackerUnitId;
    }

    /**
     * The explicit JSON name is needed because Jackson only treats "is" methods as getters for
     * primitive boolean, and this one returns Boolean.
     */
    @ApiModelProperty("Autosum Foreign children")
    @JsonProperty("autosumForeignChildren")
    public Boolean isAutosumForeignChildren() {
        return autosumForeignChildren;
    }

    /**
     * Validate mandatory fields
     */
    public void validate() {
        // Only the title is mandatory; the list form lets more required fields be added and
        // reported together in one message.
        List<String> missingFields = new ArrayList<>();

       if(StringUtil.isEmpty(this.title)) {
           missingFields.add("title");
       }

        if (!missingFields.isEmpty()) {
            String[] arrayOfFields = new String[missingFields.size()];
            arrayOfFields = missingFields.toArray(arrayOfFields);
            String params = String.join(", ", arrayOfFields);
            throw new InvalidInputException(params, "Fields cannot be empty or null");
        }
    }

}
