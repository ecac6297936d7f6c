/*
 * Holds the title and description sent to clone a tracker. Jackson builds it from JSON through the
 * annotated constructor, and callers then invoke validate to reject a request whose title is
 * missing.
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

@ApiModel(value = "CloneTracker", description = "Model to clone a tracker")
@EntityVersion(1)
public class CloneTrackerEntity extends Entity {

    private final String title;
    private final String description;

    @JsonCreator
    public CloneTrackerEntity(@JsonProperty("title") String title,
                              @JsonProperty("description") String description) {

        // The title is trimmed on input, so a whitespace-only title reaches validate as an empty
        // string and is rejected there along with null.
        this.title = title != null ? title.trim() : title;
        this.description = description;
    }

    @ApiModelProperty(value = "Tracker title", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return this.title;
    }

    @ApiModelProperty(value = "Tracker description")
    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    /**
     * Throws InvalidInputException naming the missing fields; returns normally when the title is
     * present.
     */
    public void validate() {
        // Names are collected in a list so that more required fields can be added and all reported
        // in one exception.
        List<String> missingFields = new ArrayList<String>();
        if (StringUtil.isEmpty(this.title)) {
            missingFields.add("title");
        }

        if(!missingFields.isEmpty()) {
            String[] paramArray = new String[missingFields.size()];
            paramArray = missingFields.toArray(paramArray);
            // The names are joined with ", "; with only the title missing, the parameter text is
            // just "title".
            String params = String.join(", ", paramArray);
            throw (new InvalidInputException(params,
                    "Fields cannot be empty or null"));
        }
    }
}
