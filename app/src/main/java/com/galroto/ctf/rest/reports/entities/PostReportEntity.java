/*
 * Models a report creation request that Jackson builds from the JSON body through the annotated
 * constructor. validate() then rejects it with a ParameterException naming the first of title,
 * description, reportType or reportCategory that is null or empty. accessLevel and
 * reportParameters are optional and never checked here. EXAMPLES joins two sample bodies into HTML
 * text suited to API documentation.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * Model to create a report
 */
@ApiModel(value = "PostReport", description="Model to create a report")
@EntityVersion(1)
@JsonSerialize
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PostReportEntity extends Entity {
	
    private final String title;

    private final String description;

    private final String reportType;

    private final String reportCategory;

    private final String accessLevel;

    /**
     * Free-form and keyed by report type, as the samples show: trackerIds and dateRange for the
     * closed-artifact report, trackers, priority and per-tracker keys for the table report.
     */
    private final Map<String, Serializable> reportParameters;
    
    /**
     * Sample body for an activity report of artifacts closed in the last 30 days; it is shown to
     * clients, so it must stay valid JSON.
     */
    public static final String EXAMPLE_1 = "{\n  \"title\": \"Last 30 Days\",\n  \"description\": \"Bugs and Stories closed during the last 30 days\",\n  \"reportType\": \"ArtifactClosed\",\n  \"reportCategory\": \"ActivityReports\",\n  \"accessLevel\": \"Public\",\n  \"reportParameters\": {\n    \"trackerIds\": [\"tracker1005\",\"tracker1006\"],\n    \"dateRange\": {\"id\": \"last30Days\"}\n  }\n}";
    
    /**
     * Per-tracker parameter keys are formed by prefixing the tracker id, giving tracker1005Fields,
     * tracker1005Status and tracker1005Category for tracker1005.
     */
    public static final String EXAMPLE_2 = "{\n  \"title\": \"High Priority\",\n  \"description\": \"Open high priority Bugs and Stories\",\n  \"reportType\": \"Tracker\",\n  \"reportCategory\": \"TableReports\",\n  \"accessLevel\": \"Public\",\n  \"reportParameters\": {\n    \"trackers\": [\"tracker1005\",\"tracker1006\"],\n    \"priority\": [\"1\",\"2\"],\n    \"maturity\": [\"new\"],\n    \"tracker1005Fields\": [\"title\",\"status\"],\n    \"tracker1005Status\": [\"Open\"],\n    \"tracker1005Category\": [\"Core Product\"],\n    \"tracker1006Fields\": [\"title\",\"status\"],\n    \"tracker1006Status\": [\"Open\"],\n    \"tracker1006Category\": [\"Core Product\"]\n  }\n}";

	/**
	 * Each sample is wrapped in pre tags so its line breaks and indentation survive when the text
	 * is rendered as HTML.
	 */
	public static final String EXAMPLES = "Sample request body to create a report of artifacts from multiple trackers that were closed in the last 30 days:\n\n" + "<pre>" + EXAMPLE_1 + "</pre>\n\n"
            + "Sample request body to create a report of open priority 1 and priority 2 artifacts from multiple trackers:"
            + "<pre>" + EXAMPLE_2 + "</pre>";

	/**
	 * Constructor
	 */
    public PostReportEntity(
            @JsonProperty("title")
            String title,
            @JsonProperty("description")
            String description,
            @JsonProperty("reportType")
            String reportType,
            @JsonProperty("reportCategory")
            String reportCategory,
            @JsonProperty("accessLevel")
            String accessLevel,
            @JsonProperty("reportParameters")
            Map reportParameters) {
        this.title = title;
        this.description = description;
        this.reportType = reportType;
        this.reportCategory = reportCategory;
        this.accessLevel = accessLevel;
        this.reportParameters = reportParameters;
    }
    
    @ApiModelProperty(required = true)
    @JsonProperty("title")
	public String getTitle() {
		return title;
	}

    @ApiModelProperty(required = true)
    @JsonProperty("description")
	public String getDescription() {
		return description;
	}

    @ApiModelProperty(required = true)
    @JsonProperty("reportType")
	public String getReportType() {
		return reportType;
	}

    @ApiModelProperty(required = true)
    @JsonProperty("reportCategory")
	public String getReportCategory() {
		return reportCategory;
	}

    /**
     * Not marked required in the API model and not checked by validate, so a request may leave the
     * access level out.
     */
    @ApiModelProperty
    @JsonProperty("accessLevel")
	public String getAccessLevel() {
		return accessLevel;
	}

    @ApiModelProperty
    @JsonProperty("reportParameters")
	public Map<String, Serializable> getReportParameters() {
		return reportParameters;
	}

	/**
	 * Validates data 
	 */
    public void validate() {
       
        if (this.title == null || this.title.isEmpty()) {
            throw new ParameterException("title");
        }
        if (this.description == null || this.description.isEmpty()) {
            throw new ParameterException("description");
        }
        if (this.reportType == null || this.reportType.isEmpty()) {
            throw new ParameterException("reportType");
        }
        if (this.reportCategory == null || this.reportCategory.isEmpty()) {
            throw new ParameterException("reportCategory");
        }
       
    }

}
