/*
 * Carries the JSON body of a field update. At construction it also converts the incoming
 * FieldValueEntity array into a parallel FieldValueDO array. The raw entities are serialized and
 * documented through getFieldValues. The converted copy is reachable only through getFieldValueDO,
 * which is hidden from both JSON and the API model. validate requires only fieldName. The size,
 * line-count and boolean settings are primitives, so under Jackson's default settings they fall
 * back to 0 or false when omitted.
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
import com.jalvinex.sf.server.types.FieldValueKey;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PatchField", description = "Model to update a field")
@EntityVersion(1)
public class PatchFieldEntity extends Entity {
    private final String fieldName;
    private final int displaySize;
    private final int displayLines;
    private final boolean isRequired;
    private final boolean isDisabled;
    private final boolean isHiddenOnCreate;
    private final FieldValueEntity[] fieldValues;
    /**
     * Derived from fieldValues once, in the constructor, and never null. It is empty when no
     * values were sent; otherwise it has one element per entry, in the same order.
     */
    private final FieldValueDO[] fieldValueDO;
    private final String helpText;
    private final String pattern;

    /**
     * Both the raw array and its converted form are fixed here, so anything that needs the
     * FieldValueDO form reads the precomputed copy instead of converting again.
     */
    @JsonCreator
    public PatchFieldEntity(@JsonProperty("fieldName")
    String fieldName, @JsonProperty("displaySize")
    int displaySize, @JsonProperty("displayLines")
    int displayLines, @JsonProperty("isRequired")
    boolean isRequired, @JsonProperty("isDisabled")
    boolean isDisabled, @JsonProperty("isHiddenOnCreate")
    boolean isHiddenOnCreate, @JsonProperty("fieldValues")
    FieldValueEntity[] fieldValues, @JsonProperty("helpText")
    String helpText, @JsonProperty("pattern")
    String pattern) {
        this.fieldName = fieldName;
        this.displaySize = displaySize;
        this.displayLines = displayLines;
        this.isRequired = isRequired;
        this.isDisabled = isDisabled;
        this.isHiddenOnCreate = isHiddenOnCreate;
        this.fieldValues = fieldValues;
        // Computed from the constructor argument rather than from the field. Its position among
        // the assignments therefore does not affect the result.
        this.fieldValueDO = convertToFieldValueDO(fieldValues);
        this.helpText = helpText;
        this.pattern = pattern;
    }

    /**
     * Throws ParameterException when fieldName is null. No other property is required, so an empty
     * or absent fieldValues is accepted.
     */
    public void validate() {
        if (fieldName == null) {
            throw new ParameterException("fieldName");
        }
    }

    @ApiModelProperty(value = "Field Name", dataType = "String", required = true)
    @JsonProperty("fieldName")
    public String getFieldName() {
        return this.fieldName;
    }

    @ApiModelProperty(value = "Display Size", dataType = "Integer", required = false)
    @JsonProperty("displaySize")
    public int getDisplaySize() {
        return this.displaySize;
    }

    @ApiModelProperty(value = "Display Lines", dataType = "Integer", required = false)
    @JsonProperty("displayLines")
    public int getDisplayLines() {
        return this.displayLines;
    }

    @ApiModelProperty(value = "Is Required", dataType = "Boolean", required = false)
    @JsonProperty("isRequired")
    public boolean getIsRequired() {
        return this.isRequired;
    }

    @ApiModelProperty(value = "Is Disabled", dataType = "Boolean", required = false)
    @JsonProperty("isDisabled")
    public boolean getIsDisabled() {
        return this.isDisabled;
    }

    @ApiModelProperty(value = "Is hidden on Create", dataType = "Boolean", required = false)
    @JsonProperty("isHiddenOnCreate")
    public boolean getIsHiddenOnCreate() {
        return this.isHiddenOnCreate;
    }

    @ApiModelProperty(value = "Field Values", required = false)
    @JsonProperty("fieldValues")
    public FieldValueEntity[] getFieldValues() {
        return this.fieldValues;
    }

    @ApiModelProperty(value = "Help Text", dataType = "String", required = false)
    @JsonProperty("helpText")
    public String getHelpText() {
        return this.helpText;
    }

    @ApiModelProperty(value = "Pattern", dataType = "String", required = false)
    @JsonProperty("pattern")
    public String getPattern() {
        return this.pattern;
    }

    /**
     * Excluded from serialization by JsonIgnore and from the Swagger model by hidden, so clients
     * neither see nor send this array.
     */
    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public FieldValueDO[] getFieldValueDO() {
        return this.fieldValueDO;
    }

    /**
     * convert FieldValueEntity[] to FieldValueDO[]
     */
    private FieldValueDO[] convertToFieldValueDO(FieldValueEntity[] fieldEntities) {
        // A null input gives a zero-length array instead of null, so callers of getFieldValueDO
        // can loop over the result without a null check. Otherwise the output length equals the
        // input length.
        FieldValueDO[] fieldValues = fieldEntities != null ? new FieldValueDO[fieldEntities.length] : new FieldValueDO[0];
        int index = 0;
        // The loop runs only for a non-empty input. index advances once per entry, so each result
        // sits at the same position as its source.
        if (fieldValues != null && fieldValues.length > 0) {
            for (FieldValueEntity entity : fieldEntities) {
                FieldValueDO valueDO = new FieldValueDO();
                if (entity.getId() != null) { // if id is specified, we'll update the fieldValue of that id.
                    valueDO.setId(new FieldValueKey(entity.getId()));
                }
                // Value and default flag are copied for every entry, with or without an id. For
                // example, two entries where only the first has an id give two FieldValueDO
                // objects, and only the first carries a FieldValueKey.
                valueDO.setValue(entity.getValue());
                valueDO.setIsDefault(entity.getIsDefault());
                fieldValues[index++] = valueDO;
            }
        }
        return fieldValues;
    }

}
