/*
 * An immutable request body for changing one application configuration property. Jackson builds it
 * from JSON, and validate checks it before use. All fields are final and set only by the
 * constructor. validate reads them through the getters and collects every missing required field,
 * then throws a single ParameterException that names them all.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.common.configuration.AppConfiguration;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@ApiModel(value = "PatchConfiguration", description = "Model to update application configuration")
@EntityVersion(1)
public class PatchConfigurationEntity extends Entity {
    private final int surrogateId;
    private final String projectId;
    private final String application;
    private final String name;
    private final String value;
    private final String valueType;
    private final String label;
    private final String displayType;
    private final String helpText;
    /**
     * Stored exactly as passed, so the caller's map and this entity share one instance. The
     * LinkedHashMap type keeps the dropdown options in the order they were given.
     */
    private final LinkedHashMap<String, String> fieldValues;

    @JsonCreator
    public PatchConfigurationEntity(@JsonProperty("surrogateId") int surrogateId,
                                    @JsonProperty("projectId") String projectId,
                                    @JsonProperty("application") String application,
                                    @JsonProperty("name") String name,
                                    @JsonProperty("value") String value,
                                    @JsonProperty("valueType") String valueType,
                                    @JsonProperty("label") String label,
                                    @JsonProperty("displayType") String displayType,
                                    @JsonProperty("helpText") String helpText,
                                    @JsonProperty("fieldValues") LinkedHashMap<String, String> fieldValues) {
        this.surrogateId = surrogateId;
        this.projectId = projectId;
        this.application = application;
        this.name = name;
        this.value = value;
        this.valueType = valueType;
        this.label = label;
        this.displayType = displayType;
        this.helpText = helpText;
        this.fieldValues = fieldValues;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("surrogateId")
    public int getSurrogateId() {
        return surrogateId;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("application")
    public String getApplication() {
        return application;
    }

    @ApiModelProperty(value = "Configuration property name", required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @ApiModelProperty(value = "value type", allowableValues = "String, Integer, Double, Boolean", required = false)
    @JsonProperty("valueType")
    public String getValueType() {
        return valueType;
    }

    @ApiModelProperty(value = "Display label for name", required = false)
    @JsonProperty("label")
    public String getLabel() {
        return label;
    }

    @ApiModelProperty(value = "Display type for name", allowableValues = "TEXT, NUMBER, CHECKBOX, DROPDOWN", required = false)
    @JsonProperty("displayType")
    public String getDisplayType() {
        return displayType;
    }

    @ApiModelProperty(value = "Description for name", required = false)
    @JsonProperty("helpText")
    public String getHelpText() {
        return helpText;
    }

    @ApiModelProperty(value = "Possible values for dropdown config fields", required = false)
    @JsonProperty("fieldValues")
    public LinkedHashMap<String, String> getFieldValues() {
        return fieldValues;
    }

    /**
     * Fields are checked in a fixed order: application, name, then value. The error message lists
     * missing fields in that order, so empty application and value give "application, value".
     */
    public void validate() {
        List<String> missingParamList = new ArrayList<String>();
        if (StringUtil.isEmpty(getApplication())) {
            missingParamList.add("application");
        }
        if (StringUtil.isEmpty(getName())) {
            missingParamList.add("name");
        }
        // An empty value is accepted only for the property whose name equals the
        // PROHIBITED_FILE_TYPES key. Every other name needs a value, and so does an empty or null
        // name, because the equals check is then false.
        if (!AppConfiguration.PROHIBITED_FILE_TYPES.getKey().equals(getName())) {
            if (StringUtil.isEmpty(getValue())) {
                missingParamList.add("value");
            }
        }
        if (!missingParamList.isEmpty()) {
            // Copies the list into an exactly sized array so that String.join can build the
            // comma-separated message.
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
}
