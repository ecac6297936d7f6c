/*
 * Holds the JSON body of a field update request. Jackson builds it through the @JsonCreator
 * constructor, which maps each named property to one field, and each getter writes the same
 * property name back out with Swagger metadata. Every field uses a wrapper or reference type, so a
 * property left out of the JSON arrives as null rather than false or 0. There are no setters, so
 * the values are fixed once the object is constructed, although the array and the set are stored
 * and returned by reference.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * Version 1 of the field update model. It has no validate method, so any checks on these values
 * happen outside this class.
 */
@ApiModel(value = "PatchField", description = "Model to update field")
@EntityVersion(1)
public class PatchFieldEntity extends Entity {
    private String fieldName;
    /**
     * Wrapper types here and below let a request omit a setting; the field then stays null instead
     * of taking 0 or false.
     */
    private Integer displaySize;
    private Integer displayLines;
    private Boolean isRequired;
    private Boolean isDisabled;
    private Boolean isHiddenOnCreate;
    private FieldValueEntity[] fieldValues;
    private String parentFieldId;
    /**
     * Jackson builds this from a JSON array, and because it is a Set, a user listed twice keeps
     * only one entry.
     */
    private Set<String> defaultUsers;
    private String defaultTextValue;
    private String userFilter;
    private String helpText;
    private String pattern;


    /**
     * Assigns every argument unchanged, with no null checks, defaults or copies. A missing
     * fieldValues therefore stays null, unlike the empty-array default in PostFieldEntity.
     */
    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public PatchFieldEntity(
            @JsonProperty("fieldName") String fieldName,
            @JsonProperty("displaySize") Integer displaySize,
            @JsonProperty("displayLines") Integer displayLines,
            @JsonProperty("isRequired") Boolean isRequired,
            @JsonProperty("isDisabled") Boolean isDisabled,
            @JsonProperty("isHiddenOnCreate") Boolean isHiddenOnCreate,
            @JsonProperty("fieldValues") FieldValueEntity[] fieldValues,
            @JsonProperty("parentFieldId") String parentFieldId,
            @JsonProperty("defaultUsers") Set<String> defaultUsers,
            @JsonProperty("defaultTextValue") String defaultTextValue,
            @JsonProperty("userFilter") String userFilter,
            @JsonProperty("helpText") String helpText,
            @JsonProperty("pattern") String pattern) {
        this.fieldName = fieldName;
        this.displaySize = displaySize;
        this.displayLines = displayLines;
        this.isRequired = isRequired;
        this.isDisabled = isDisabled;
        this.isHiddenOnCreate = isHiddenOnCreate;
        this.fieldValues = fieldValues;
        this.parentFieldId = parentFieldId;
        this.defaultUsers = defaultUsers;
        this.defaultTextValue = defaultTextValue;
        this.userFilter = userFilter;
        this.helpText = helpText;
        this.pattern = pattern;
    }

    /**
     * required = true only shapes the generated API docs; nothing in this class rejects a null
     * fieldName.
     */
    @ApiModelProperty(value = "Field Name", dataType = "String", required = true)
    @JsonProperty("fieldName")
    public String getFieldName() {
        return fieldName;
    }

    @ApiModelProperty("Display Size")
    @JsonProperty("displaySize")
    public Integer getDisplaySize() {
        return displaySize;
    }

    @ApiModelProperty("Display Lines")
    @JsonProperty("displayLines")
    public Integer getDisplayLines() {
        return displayLines;
    }

    @ApiModelProperty("Is Required")
    @JsonProperty("isRequired")
    public Boolean getIsRequired() {
        return isRequired;
    }

    @ApiModelProperty("Is Disabled")
    @JsonProperty("isDisabled")
    public Boolean getIsDisabled() {
        return isDisabled;
    }

    @ApiModelProperty("Is Hidden on create")
    @JsonProperty("isHiddenOnCreate")
    public Boolean getIsHiddenOnCreate() {
        return isHiddenOnCreate;
    }

    @ApiModelProperty("Field Values")
    @JsonProperty("fieldValues")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public FieldValueEntity[] getFieldValues() { return fieldValues; }

    @ApiModelProperty("parentFieldId")
    @JsonProperty("parentFieldId")
    public String getParentFieldId() { return parentFieldId; }

    @ApiModelProperty("Default users")
    @JsonProperty("defaultUsers")
    public Set<String> getDefaultUsers() { return defaultUsers; }

    @ApiModelProperty("defaultTextValue")
    @JsonProperty("defaultTextValue")
    public String getDefaultTextValue() { return defaultTextValue; }

    /**
     * The two allowed filter values are listed for the docs only; any string is accepted and
     * returned as sent.
     */
    @ApiModelProperty(value = "User filter", required = false,  allowableValues = "user_proj_member, user_all")
    @JsonProperty("userFilter")
    public String getUserFilter() { return userFilter; }

    @ApiModelProperty("Help Text")
    @JsonProperty("helpText")
    public String getHelpText() { return helpText; }

    @ApiModelProperty("Pattern")
    @JsonProperty("pattern")
    public String getPattern() { return pattern; }
}
