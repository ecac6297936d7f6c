/*
 * Describes one field of a report form as read from JSON, with name and type marked required in
 * the API model and the rest optional. The JSON key "default" is mapped to defaultValue because
 * default is a Java keyword. Unknown JSON properties are ignored on input and null fields are
 * dropped on output. Nothing here checks the values.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Report Field Entity
 */
@ApiModel(value = "ReportField", description="Report field")
@EntityVersion(1)
@JsonSerialize
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ReportField extends Entity {
	
    private final String name;

    private final String type;

    private final String object;

    private final String label;

    /**
     * Read from and written to the JSON key "default"; the getter uses the same key, so a value
     * keeps its name through a round trip.
     */
    private final String defaultValue;

    /**
     * Held as a single string, not a list; its format is not parsed here.
     */
    private final String values;

    private final String help;

    /**
     * Boxed, so an absent limit stays null and is left out of the output.
     */
    private final Integer max;

    /**
     * The flags are boxed Booleans so that "not given" stays null instead of becoming false.
     */
    private final Boolean required;

    private final Boolean crossProject;
    
    private final Boolean allOption;

	/**
	 * Constructor
	 */
    @JsonCreator
    public ReportField(
            @JsonProperty("name")
            String name,
            @JsonProperty("type")
            String type,
            @JsonProperty("object")
            String object,
            @JsonProperty("label")
            String label,
            @JsonProperty("default")
            String defaultValue,
            @JsonProperty("values")
            String values,
            @JsonProperty("help")
            String help,
            @JsonProperty("max")
            Integer max,
            @JsonProperty("required")
            Boolean required,
            @JsonProperty("crossProject")
            Boolean crossProject,
            @JsonProperty("allOption")
            Boolean allOption) {
        this.name = name;
        this.type = type;
        this.object = object;
        this.label = label;
        this.defaultValue = defaultValue;
        this.values = values;
        this.help = help;
        this.max = max;
        this.required = required;
        this.crossProject = crossProject;
        this.allOption = allOption;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("name")
	public String getName() {
		return name;
	}

    @ApiModelProperty(required = true)
    @JsonProperty("type")
	public String getType() {
		return type;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("object")
	public String getObject() {
		return object;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("label")
	public String getLabel() {
		return label;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("default")
	public String getDefaultValue() {
		return defaultValue;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("values")
	public String getValues() {
		return values;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("help")
	public String getHelp() {
		return help;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("max")
	public Integer getMax() {
		return max;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("required")
	public Boolean getRequired() {
		return required;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("crossProject")
	public Boolean getCrossProject() {
		return crossProject;
	}

	@ApiModelProperty(required = false)
    @JsonProperty("allOption")
	public Boolean getAllOption() {
		return allOption;
	}

}
