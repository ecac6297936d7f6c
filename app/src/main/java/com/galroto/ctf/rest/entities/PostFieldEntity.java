/*
 * Holds the JSON body for creating a field and checks it. Jackson builds it through the
 * constructor, which replaces a missing fieldValues with an empty array. Other code can then
 * adjust most properties through setters and attach values and defaultValues, which never come
 * from or go to JSON. validate() must be called explicitly: it reports a null fieldName and a null
 * fieldDisplayType together, then requires the display type to be one of five exact names.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@ApiModel(value = "PostField", description = "Model to create a new field")
@EntityVersion(1)
public class PostFieldEntity extends Entity {
    private String fieldName;
    /**
     * Final with no setter, so the display type checked by validate() cannot change after
     * construction.
     */
    private final String fieldDisplayType;
    /**
     * Primitive ints and booleans: under Jackson's default settings an omitted property becomes 0
     * or false, never null.
     */
    private int displaySize;
    private int displayLines;
    private boolean isRequired;
    private boolean isDisabled;
    private boolean isHiddenOnCreate;
    private FieldValueEntity[] fieldValues;
    private String helpText;
    private String pattern;
    private Set<String> defaultUsers;
    private String defaultTextValue;
    private String userFilter;
    /**
     * Neither array is a constructor argument; both start null and are filled only through
     * setValues and setDefaultValues.
     */
    private String[] values;
    private String[] defaultValues;

    @JsonCreator
    public PostFieldEntity(
        @JsonProperty("fieldName") String fieldName,
        @JsonProperty("fieldDisplayType") String fieldDisplayType,
        @JsonProperty("displaySize") int displaySize,
        @JsonProperty("displayLines") int displayLines,
        @JsonProperty("isRequired") boolean isRequired,
        @JsonProperty("isDisabled") boolean isDisabled,
        @JsonProperty("isHiddenOnCreate") boolean isHiddenOnCreate,
        @JsonProperty("fieldValues") FieldValueEntity[] fieldValues,
        @JsonProperty("helpText") String helpText,
        @JsonProperty("pattern") String pattern,
        @JsonProperty("defaultUsers") Set<String> defaultUsers,
        @JsonProperty("defaultTextValue") String defaultTextValue,
        @JsonProperty("userFilter") String userFilter) {
            this.fieldName = fieldName;
            this.fieldDisplayType = fieldDisplayType;
            this.displaySize = displaySize;
            this.displayLines = displayLines;
            this.isRequired = isRequired;
            this.isDisabled = isDisabled;
            this.isHiddenOnCreate = isHiddenOnCreate;
            // Turns an absent or null fieldValues into an empty array, so getFieldValues returns
            // non-null after construction. setFieldValues skips this step and can still store
            // null.
            this.fieldValues = fieldValues != null ? fieldValues : new FieldValueEntity[0];
            this.helpText = helpText;
            this.pattern = pattern;
            this.defaultUsers = defaultUsers;
            this.defaultTextValue = defaultTextValue;
            this.userFilter = userFilter;
        }

    @ApiModelProperty(value = "Field Name", dataType = "String", required = true)
    @JsonProperty("fieldName")
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Setters let code running after deserialization rewrite these properties. defaultUsers,
     * defaultTextValue and userFilter have none and keep their JSON values.
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @ApiModelProperty(value = "Field Display Type", dataType = "String", required = true,
            allowableValues = "TEXT,DROPDOWN,MULTISELECT,DATE,USER")
    @JsonProperty("fieldDisplayType")
    public String getFieldDisplayType() {
        return fieldDisplayType;
    }

    @ApiModelProperty("Display Size")
    @JsonProperty("displaySize")
    public int getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(int displaySize) {
        this.displaySize = displaySize;
    }

    @ApiModelProperty("Display Lines")
    @JsonProperty("displayLines")
    public int getDisplayLines() {
        return displayLines;
    }

    public void setDisplayLines(int displayLines) {
        this.displayLines = displayLines;
    }

    @ApiModelProperty("Is Required")
    @JsonProperty("isRequired")
    public boolean getIsRequired() {
        return isRequired;
    }

    public void setIsRequired(boolean required) {
        this.isRequired = required;
    }

    @ApiModelProperty("Is Disabled")
    @JsonProperty("isDisabled")
    public boolean getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(boolean disabled) {
        this.isDisabled = disabled;
    }

    @ApiModelProperty("Is Hidden on create")
    @JsonProperty("isHiddenOnCreate")
    public boolean getIsHiddenOnCreate() {
        return isHiddenOnCreate;
    }
    public void setIsHiddenOnCreate(boolean isHiddenOnCreate) {
        this.isHiddenOnCreate = isHiddenOnCreate;
    }

    @ApiModelProperty("Field Values")
    @JsonProperty("fieldValues")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public FieldValueEntity[] getFieldValues() {
        return fieldValues;
    }

    /**
     * Stores the given array as is, without the empty-array fallback the constructor applies.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setFieldValues(FieldValueEntity[] fieldValues) {
        this.fieldValues = fieldValues;
    }

    @ApiModelProperty("Help Text")
    @JsonProperty("helpText")
    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }


    @ApiModelProperty("Pattern")
    @JsonProperty("pattern")
    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    @ApiModelProperty("Default users")
    @JsonProperty("defaultUsers")
    public Set<String> getDefaultUsers() { return defaultUsers; }

    @ApiModelProperty("Default Text Value")
    @JsonProperty("defaultTextValue")
    public String getDefaultTextValue() {
        return defaultTextValue;
    }

    /**
     * The allowed values are documented only; validate() does not check userFilter, so any string
     * is kept.
     */
    @ApiModelProperty(value = "User filter", required = false,  allowableValues = "user_proj_member, user_all")
    @JsonProperty("userFilter")
    public String getUserFilter() { return userFilter; }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setValues(String[] values) {
        this.values = values;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true, readOnly = true)
    @SuppressFBWarnings("EI_EXPOSE_REP")
        public String[] getValues() {
        return values;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setDefaultValues(String[] defaultValues) {
        this.defaultValues = defaultValues;
    }

    @JsonIgnore
    @ApiModelProperty(hidden = true)
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getDefaultValues() {
        return defaultValues;
    }

    /**
     * Throws InvalidInputException on the first failing rule and returns nothing otherwise; the
     * constructor does not call it.
     */
    public void validate() {
        List<String> missingFields = new ArrayList<>();

        // Only null counts as missing, so an empty fieldName passes this check.
        if (fieldName == null) {
            missingFields.add("fieldName");
        }
        if (fieldDisplayType == null) {
            missingFields.add("fieldDisplayType");
        }
        // With both properties absent, the joined first argument is "fieldName, fieldDisplayType".
        // Throwing here also means the type check below only ever sees a non-null value.
        if (missingFields.isEmpty() == false) {
            String[] paramArray = new String[missingFields.size()];
            paramArray = missingFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Fields cannot be empty or null");
        }
        // Requires an exact, case-sensitive match against the five names also listed in the
        // Swagger allowableValues: "DATE" passes, while "date" or "Dropdown" is rejected.
        if (!(	"DROPDOWN".equals(fieldDisplayType) || "DATE".equals(fieldDisplayType) || "TEXT".equals(fieldDisplayType) ||
                "MULTISELECT".equals(fieldDisplayType) || "USER".equals(fieldDisplayType))) {
            throw new InvalidInputException("fieldDisplayType", "The field type must be either USER, DROPDOWN, MULTISELECT, TEXT or DATE");
        }
    }
}
