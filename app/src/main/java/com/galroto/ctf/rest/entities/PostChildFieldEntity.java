/*
 * Holds the JSON body for creating a child field, each of whose values must be mapped to one or
 * more parent field values. Jackson fills every field through the constructor, and validate() must
 * then be called separately, since construction checks nothing. validate first rejects a null
 * fieldName. Then, only when child values are given, it requires a non-empty mapping, a non-empty
 * array for each key, and a key for every child value.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ApiModel(value = "PostChildField", description = "Model to create a child field")
@EntityVersion(1)
public class PostChildFieldEntity extends Entity {

    private String fieldName;
    private String[] fieldValues;
    private Map<String, String[]> childParentFieldValues;
    private String helpText;
    /**
     * These flags are primitives, so under Jackson's default settings an omitted property arrives
     * as false and can never be null.
     */
    private final boolean isRequired;
    private final boolean isDisabled;
    private final boolean isHiddenOnCreate;
    private String defaultFieldValue;

    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public PostChildFieldEntity(
        @JsonProperty("fieldName") String fieldName,
        @JsonProperty("fieldValues") String[] fieldValues,
        @JsonProperty("childParentFieldValues") Map<String, String[]> childParentFieldValues,
        @JsonProperty("helpText") String helpText,
        @JsonProperty("isRequired") boolean isRequired,
        @JsonProperty("isDisabled") boolean isDisabled,
        @JsonProperty("isHiddenOnCreate") boolean isHiddenOnCreate,
        @JsonProperty("defaultFieldValue") String defaultFieldValue) {
            this.fieldName = fieldName;
            this.fieldValues = fieldValues;
            this.childParentFieldValues = childParentFieldValues;
            this.helpText = helpText;
            this.isRequired = isRequired;
            this.isDisabled = isDisabled;
            this.isHiddenOnCreate = isHiddenOnCreate;
            this.defaultFieldValue = defaultFieldValue;
        }

    @ApiModelProperty(value = "Field Name", dataType = "String", required = true)
    @JsonProperty("fieldName")
    public String getFieldName() {
        return fieldName;
    }

    @ApiModelProperty("Help Text")
    @JsonProperty("helpText")
    public String getHelpText() {
        return helpText;
    }

    @ApiModelProperty("FieldValues")
    @JsonProperty("fieldValues")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getFieldValues() {
        return fieldValues;
    }

    @ApiModelProperty("ChildParentFieldValues")
    @JsonProperty("childParentFieldValues")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Map<String, String[]> getChildParentFieldValues() {
        return childParentFieldValues;
    }

    @ApiModelProperty("DefaultFiledValue")
    @JsonProperty("defaultFieldValue")
    public String getDefaultFieldValue() {
        return defaultFieldValue;
    }

    @ApiModelProperty("IsRequired")
    @JsonProperty("isRequired")
    public boolean getIsRequired() {
        return isRequired;
    }

    @ApiModelProperty("IsDisabled")
    @JsonProperty("isDisabled")
    public boolean getIsDisabled() {
        return isDisabled;
    }

    @ApiModelProperty("IsHiddenOnCreate")
    @JsonProperty("isHiddenOnCreate")
    public boolean getIsHiddenOnCreate() {
        return isHiddenOnCreate;
    }

    /**
     * Throws InvalidInputException on the first rule that fails, naming the offending property,
     * and returns normally otherwise.
     */
    public void validate() {
        // Collects the names of absent required properties so that one error can list them all.
        // Only fieldName is checked here, and only for null, so an empty string passes.
        List<String> missingFields = new ArrayList<>();

        if (fieldName == null) missingFields.add("fieldName");

        if (missingFields.isEmpty() == false) {
            String[] paramArray = new String[missingFields.size()];
            paramArray = missingFields.toArray(paramArray);
            // Joins the names with a comma and a space; when only fieldName is missing, the first
            // argument is just "fieldName".
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Fields cannot be empty or null");
        }

        // Every child value needs a non-empty mapping to parent field values
        if (fieldValues != null && fieldValues.length > 0) {
            // Null and empty maps get different messages. When there are no child values at all,
            // none of these mapping checks run.
            if (childParentFieldValues == null) {
                throw new InvalidInputException("childParentFieldValues", "Parent field cannot be empty or null");
            } else if (childParentFieldValues.size() == 0) {
                throw new InvalidInputException("childParentFieldValues", "Parent field value cannot be empty or null");
            } else {
                // Scans every entry, including keys that match no child value, so an extra key
                // with a null or empty array still fails.
                for(Map.Entry<String, String[]> entry: childParentFieldValues.entrySet()) {
                    if (entry.getValue() == null || entry.getValue().length == 0) {
                        throw new InvalidInputException("childParentFieldValues", "Parent field value cannot be empty or null");
                    }
                }

                // Each child value must appear as a key. For example, fieldValues ["High","Low"]
                // with mapping {"High":["P1"]} passes the loop above and then fails here naming
                // Low. Extra keys are allowed.
                for(String childFieldValue: fieldValues) {
                    if (childParentFieldValues.get(childFieldValue) == null) {
                        throw new InvalidInputException("childParentFieldValues",
                                "Provide childParentFieldValue mapping for the child field value " + childFieldValue);
                    }
                }
            }
        }
    }
}
