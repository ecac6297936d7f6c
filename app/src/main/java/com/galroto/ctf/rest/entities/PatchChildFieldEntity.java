/*
 * Request model for patching a child field. It holds a name, an optional parent field, the child's
 * values, a map tying each child value to parent values, required/disabled/hidden flags, a default
 * value and help text. Jackson builds it from JSON, and the getters expose the same property names
 * for Swagger and serialization. validate checks that fieldName and fieldValues are present. When
 * the field has a parent and values, it also checks that every child value has a non-empty parent
 * mapping, throwing InvalidInputException at the first problem.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@ApiModel(value = "PatchChildField", description = "Model to create a child field")
@EntityVersion(1)
public class PatchChildFieldEntity extends Entity {

    private String fieldName;

    private String parentFieldId;

    /**
     * LinkedHashMap keeps the JSON order of entries. validate looks up each entry's value, not its
     * key, in childParentFieldValues.
     */
    private LinkedHashMap<String, String> fieldValues;

    /**
     * Keyed by child field value; each array lists the parent values that child value maps to.
     */
    private Map<String, String[]> childParentFieldValues;

    /**
     * These three flags are primitive, so they fall back to false when absent from the JSON, and
     * they are the only final fields.
     */
    private final boolean isRequired;

    private final boolean isDisabled;

    private final boolean isHiddenOnCreate;

    private String defaultFieldValue;

    private String helpText;

    @JsonCreator
    public PatchChildFieldEntity(@JsonProperty("fieldName") String fieldName,
                                 @JsonProperty("parentFieldId") String parentFieldId,
                                 @JsonProperty("fieldValues") LinkedHashMap<String, String> fieldValues,
                                 @JsonProperty("childParentFieldValues") Map<String, String[]> childParentFieldValues,
                                 @JsonProperty("isRequired") boolean isRequired,
                                 @JsonProperty("isDisabled") boolean isDisabled,
                                 @JsonProperty("isHiddenOnCreate") boolean isHiddenOnCreate,
                                 @JsonProperty("defaultFieldValue") String defaultFieldValue,
                                 @JsonProperty("helpText") String helpText) {
        this.fieldName = fieldName;
        this.parentFieldId = parentFieldId;
        this.fieldValues = fieldValues;
        this.childParentFieldValues = childParentFieldValues;
        this.isRequired = isRequired;
        this.isDisabled = isDisabled;
        this.isHiddenOnCreate = isHiddenOnCreate;
        this.defaultFieldValue = defaultFieldValue;
        this.helpText = helpText;
    }

    @ApiModelProperty(value = "Field Name", dataType = "String", required = true)
    @JsonProperty("fieldName")
    public String getFieldName() {
        return fieldName;
    }

    @ApiModelProperty(value = "Parent Field Id")
    @JsonProperty("parentFieldId")
    public String getParentFieldId() {
        return parentFieldId;
    }

    @ApiModelProperty(value = "Help Text")
    @JsonProperty("helpText")
    public String getHelpText() {
        return helpText;
    }

    @ApiModelProperty(value = "FieldValues")
    @JsonProperty("fieldValues")
    public LinkedHashMap<String, String> getFieldValues() {
        return fieldValues;
    }

    @ApiModelProperty(value = "ChildParentFieldValues")
    @JsonProperty("childParentFieldValues")
    public Map<String, String[]> getChildParentFieldValues() {
        return childParentFieldValues;
    }

    @ApiModelProperty(value = "DefaultFiledValue")
    @JsonProperty("defaultFieldValue")
    public String getDefaultFieldValue() {
        return defaultFieldValue;
    }

    @ApiModelProperty(value = "IsRequired")
    @JsonProperty("isRequired")
    public boolean getIsRequired() {
        return this.isRequired;
    }

    @ApiModelProperty(value = "IsDisabled")
    @JsonProperty("isDisabled")
    public boolean getIsDisabled() {
        return this.isDisabled;
    }

    @ApiModelProperty(value = "IsHiddenOnCreate")
    @JsonProperty("isHiddenOnCreate")
    public boolean getIsHiddenOnCreate() {
        return this.isHiddenOnCreate;
    }

    /**
     * Checks run in a fixed order and throw on the first failure, so a request with several
     * problems reports only the earliest.
     */
    public void validate() {
        List<String> missingFields = new ArrayList<>();
        if (this.fieldName == null) {
            missingFields.add("fieldName");
        }
        if (!missingFields.isEmpty()) {
            String[] paramArray = new String[missingFields.size()];
            paramArray = missingFields.toArray(paramArray);
            // Joins the names with a comma and space; with only fieldName missing, the parameter
            // is just "fieldName".
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Fields cannot be empty or null");
        }
        // "none" means no parent and skips the mapping checks. A null parentFieldId does not equal
        // "none" and still enters. fieldValues is required, as the update reads it in either case. A
        // non-empty fieldValues with a parent needs a mapping.
        if (fieldValues == null) {
            throw new InvalidInputException("fieldValues", "Fields cannot be empty or null");
        }
        // For example, parentFieldId "none" skips everything below, while "p1" with fieldValues
        // {k1: "Red"} needs a mapping such as {"Red": ["x"]}. An empty fieldValues skips these
        // checks for any parent.
        if (!"none".equals(parentFieldId) && fieldValues.size() > 0) {
            if (childParentFieldValues == null) {
                throw new InvalidInputException("childParentFieldValues", "Parent field value cannot be empty or null");
            }
            // With fieldValues non-empty here, an empty map would also fail the per-value lookup,
            // but this check gives its own message first.
            if (childParentFieldValues.size() == 0) {
                throw new InvalidInputException("childParentFieldValues", "Parent field value cannot be empty or null");
            }
            for (Map.Entry<String, String[]> entry : childParentFieldValues.entrySet()) {
                // A null or zero-length array counts as missing even when its key is not among the
                // values in fieldValues.
                if (entry.getValue() == null || entry.getValue().length == 0) {
                    throw new InvalidInputException("childParentFieldValues",
                            "Parent field value cannot be empty or null in childParentFieldValues");
                }
            }
            // The lookup is by each entry's value, not its key. For example, {k1: "Red", k2:
            // "Blue"} with a mapping only for "Red" fails and names Blue.
            for (Map.Entry childFieldValueEntry : fieldValues.entrySet()) {
                if (childParentFieldValues.get(childFieldValueEntry.getValue()) == null) {
                    throw new InvalidInputException("childParentFieldValues",
                            "Provide childParentFieldValue mapping for the child field value " + childFieldValueEntry.getValue());
                }
            }
        }
    }
}
