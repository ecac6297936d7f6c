/*
 * Models the JSON body for defining a new field of an application, including its display settings
 * and its list of selectable values. Jackson calls the annotated constructor, which at once
 * converts the incoming FieldValueEntity array into a FieldValueDO array, so both forms exist
 * before validate runs. validate enforces the required identifiers and limits the display type to
 * three names. Callers read the request form through the JSON getters and the converted form
 * through getFieldValueDO, which is kept out of JSON and the Swagger model.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.entities.FieldValueEntity;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.field.FieldValueDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PostField", description = "Model to create a new field")
@EntityVersion(1)
public class PostFieldEntity extends Entity {

    private final String applicationId;
    private final String fieldName;
    private final String fieldDisplayType;
    private final int displaySize;
    private final int displayLines;
    /**
     * The three flags are primitives, so under Jackson defaults any flag absent from the body is
     * false.
     */
    private final boolean isRequired;
    private final boolean isDisabled;
    private final boolean isHiddenOnCreate;
    private final FieldValueEntity[] fieldValues;
    /**
     * Derived from fieldValues during construction and not reassigned afterwards. It is never
     * null: when fieldValues is null, it is an empty array.
     */
    private FieldValueDO[] fieldValueDO;
    private final String helpText;
    private final String pattern;

    @JsonCreator()	
    public PostFieldEntity(@JsonProperty("applicationId") String applicationId, @JsonProperty("fieldName") String fieldName,
        @JsonProperty("fieldDisplayType") String fieldDisplayType, @JsonProperty("displaySize") int displaySize,
        @JsonProperty("displayLines") int displayLines, @JsonProperty("isRequired") boolean isRequired, @JsonProperty("isDisabled") boolean isDisabled,
        @JsonProperty("isHiddenOnCreate") boolean isHiddenOnCreate, @JsonProperty("fieldValues") FieldValueEntity[] fieldValues,
        @JsonProperty("helpText") String helpText, @JsonProperty("pattern") String pattern) {
        this.applicationId = applicationId;
        this.fieldName = fieldName;
        this.fieldDisplayType = fieldDisplayType;
        this.displaySize = displaySize;
        this.displayLines = displayLines;
        this.isRequired = isRequired;
        this.isDisabled = isDisabled;
        this.isHiddenOnCreate = isHiddenOnCreate;
        this.fieldValues = fieldValues;
        // The conversion runs before validate can be called, so even a body that validate later
        // rejects is converted. A null element inside fieldValues makes this call throw
        // NullPointerException.
        this.fieldValueDO = convertToFieldValueDO(fieldValues);
        this.helpText = helpText;
        this.pattern = pattern;
    }

    /**
     * applicationId and fieldName only need to be non-null, so empty strings pass.
     */
    public void validate() {
        if(this.applicationId == null) {
            throw new ParameterException("applicationId");
        }
        if(this.fieldName == null) {
            throw new ParameterException("fieldName");
        }
        if(this.fieldDisplayType == null) {
            throw new ParameterException("fieldDisplayType");
        } else if(!"DROPDOWN".equals(this.fieldDisplayType) && !"DATE".equals(this.fieldDisplayType) && !"TEXT".equals(this.fieldDisplayType)) {
            throw new ParameterException("The field type must be either DROPDOWN, TEXT or DATE");
        }
    }

    @ApiModelProperty(value = "Application ID", dataType = "String", required = true)
    @JsonProperty("applicationId")
    public String getApplicationId(){
        return applicationId;
    }

    @ApiModelProperty(value = "Field Name", dataType = "String", required = true)
    @JsonProperty("fieldName")
    public String getFieldName(){
        return fieldName;
    }

    @ApiModelProperty(value = "Field Display Type", dataType = "String", required = true)
    @JsonProperty("fieldDisplayType")
    public String getFieldDisplayType(){
        return fieldDisplayType;
    }

    @ApiModelProperty(value = "Display Size", dataType = "Integer", required = false)
    @JsonProperty("displaySize")
    public int getDisplaySize(){
        return displaySize;
    }

    @ApiModelProperty(value = "Display Lines", dataType = "Integer", required = false)
    @JsonProperty("displayLines")
    public int getDisplayLines(){
        return displayLines;
    }

    @ApiModelProperty(value = "Is Required", dataType = "Boolean", required = false)
    @JsonProperty("isRequired")
    public boolean getIsRequired(){
        return isRequired;
    }

    @ApiModelProperty(value = "Is Disabled", dataType = "Boolean", required = false)
    @JsonProperty("isDisabled")
    public boolean getIsDisabled(){
        return isDisabled;
    }

    @ApiModelProperty(value = "Is Hidden on create", dataType = "Boolean", required = false)
    @JsonProperty("isHiddenOnCreate")
    public boolean getIsHiddenOnCreate(){
        return isHiddenOnCreate;
    }

    @ApiModelProperty(value = "Field Values", required = false)
    @JsonProperty("fieldValues")
    public FieldValueEntity[] getFieldValues(){
        return fieldValues;
    }

    @ApiModelProperty(value = "Help Text", dataType = "String", required = false)
    @JsonProperty("helpText")
    public String getHelpText(){
        return helpText;
    }

    @ApiModelProperty(value = "Pattern", dataType = "String", required = false)
    @JsonProperty("pattern")
    public String getPattern(){
        return pattern;
    }

    /**
     * Hidden from JSON output and from the Swagger model, so clients see fieldValues rather than
     * this array.
     */
    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public FieldValueDO[] getFieldValueDO(){
        return fieldValueDO;
    }

    /**
     * Builds one FieldValueDO per entry, copying value and isDefault and keeping the original
     * order. For instance, [{value "A", isDefault true}, {value "B", isDefault false}] becomes a
     * two-element array with A/true at index 0 and B/false at index 1.
     */
    private FieldValueDO[] convertToFieldValueDO(FieldValueEntity[] fieldEntities) {
        // A null input yields a zero-length array rather than null, and the loop below is then
        // skipped because the length is 0.
        FieldValueDO[] fieldValues = (fieldEntities != null) ? new FieldValueDO[fieldEntities.length] : new FieldValueDO[0];
        int index = 0;
        if(fieldValues != null && fieldValues.length > 0) {
            for(FieldValueEntity entity : fieldEntities) {
                FieldValueDO valueDO = new FieldValueDO();
                valueDO.setValue(entity.getValue());
                valueDO.setIsDefault(entity.getIsDefault());
                fieldValues[index++] = valueDO;
            }
        }
        return fieldValues;
    }
}
