/*
 * Carries the fields of a report update request as read from JSON through the annotated
 * constructor. Every field is optional: a field absent from the body, or sent as null, stays null,
 * and NON_NULL inclusion drops it when the entity is written back. No validation happens in this
 * class.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * Class model to update report patch 
 *
 */
@ApiModel(value = "PatchReport", description="Model to update a report")
@EntityVersion(1)
@JsonSerialize
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PatchReportEntity extends Entity {
	
    private final String title;

    private final String description;

    private final String accessLevel;

    /**
     * Free-form parameter map; the constructor takes a raw Map, so whatever JSON structure the
     * request holds is stored by reference.
     */
    private final Map<String, Serializable> reportParameters;
    /**
	 * Constructor
	 */
    public PatchReportEntity(
            @JsonProperty("title")
            String title,
            @JsonProperty("description")
            String description,
            @JsonProperty("accessLevel")
            String accessLevel,
            @JsonProperty("reportParameters")
            Map reportParameters ) {
        this.title = title;
        this.description = description;
        this.accessLevel = accessLevel;
        this.reportParameters = reportParameters;
    }

	    /**
	     * Every property is marked not required in the API model, since an update may send any
	     * subset of fields.
	     */
	    @ApiModelProperty(required = false)
        @JsonProperty("title")
        public String getTitle() {
			return title;
		}

	    @ApiModelProperty(required = false)
        @JsonProperty("description")
        public String getDescription() {
			return description;
		}

	    @ApiModelProperty(required = false)
        @JsonProperty("accessLevel")
        public String getAccessLevel() {
			return accessLevel;
		}

	    @ApiModelProperty(required = false)
        @JsonProperty("reportParameters")
        public Map<String, Serializable> getReportParameters() {
			return reportParameters;
		}

}
