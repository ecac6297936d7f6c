/*
 * Request body for creating a release, read by Jackson from title, description, status and
 * maturity through the annotated constructor. validate() checks title, then status, then maturity,
 * and throws a ParameterException naming the first field that fails, so a request with several bad
 * fields reports only one. Description is never checked and may be null or empty.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.frs.controller.FrsController;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel (value = "PostRelease", description = "Model to create a release")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PostReleaseEntity extends Entity {

    private final String title;
    private final String description;
    private final String status;
    private final String maturity;

    public PostReleaseEntity(@JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("status") String status,
                             @JsonProperty("maturity") String maturity
    ) {
        this.title = title;
        this.description = description;
        this.status = status;
        this.maturity = maturity;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    // allowableValues here only documents the API; the rule that is enforced lives in validate().
    @ApiModelProperty(required = true, allowableValues = "pending, active")
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    // This list is documentation only; whether a maturity is accepted depends on
    // FrsController.MATURITY_VALUES in validate().
    @ApiModelProperty(required = true, allowableValues = "None, Prototype, Development Build, Alpha, Beta, Early Access, Pre-General Availability, General Availability, Stable, Obsolete")
    @JsonProperty("maturity")
    public String getMaturity() {
        return maturity;
    }

    @Override
    public void validate() {
        if (this.title == null || this.title.isEmpty()) {
            throw new ParameterException("title");
        }
        // An exact, case-sensitive match is required, so "Active", " pending" or "" each throw
        // ParameterException("status").
        if (this.status == null || this.status.isEmpty() || !(this.status.equals("pending") || this.status.equals("active"))) {
            throw new ParameterException("status");
        }
        // Null is rejected before contains is called, so the set lookup never receives null; any
        // string not held exactly in FrsController.MATURITY_VALUES throws
        // ParameterException("maturity").
        if (this.maturity == null || !FrsController.MATURITY_VALUES.contains(maturity)) {
            throw new ParameterException("maturity");
        }
    }

}
