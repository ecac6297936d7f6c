/*
 * JSON body describing one layout separator, made of a label and a type; validate accepts only the
 * three type names listed in the model annotation. The type is fixed at construction, while the
 * label can be replaced through its setter and is never checked by validate.
 */
package com.galroto.ctf.rest.entities;

import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PostLayoutSeparator", description = "Model to create a layout separator")
public class PostLayoutSeparatorEntity {

    /**
     * Final, so the value validated is the value bound from JSON.
     */
    private final String separatorType;
    private String separatorLabel;

    @JsonCreator
    public PostLayoutSeparatorEntity(
            @JsonProperty("separatorLabel") String separatorLabel,
            @JsonProperty("separatorType") String separatorType) {
        this.separatorLabel = separatorLabel;
        this.separatorType = separatorType;
    }

    @ApiModelProperty(value = "Separator Label", dataType = "String", required = true)
    @JsonProperty("separatorLabel")
    public String getSeparatorLabel() {
        return separatorLabel;
    }

    public void setSeparatorLabel(String separatorLabel) {
        this.separatorLabel = separatorLabel;
    }

    @ApiModelProperty(value = "Separator Type", dataType = "String", required = true, allowableValues = "sectionSeparator,columnSeparator,rowSeparator")
    @JsonProperty("separatorType")
    public String getSeparatorType() {
        return separatorType;
    }

    public void validate() {
        List<String> missingFields = new ArrayList<String>();

        // A null type is reported with the shared "Fields cannot be empty or null" message before
        // the allowed-value test runs.
        if (separatorType == null) {
            missingFields.add("separatorType");
        }
        if (!missingFields.isEmpty()) {
            String params[] = new String[missingFields.size()];
            params = missingFields.toArray(params);
            String concatedParams = String.join(", ", params);
            throw new InvalidInputException(concatedParams, "Fields cannot be empty or null");

        }
        // Comparison is exact and case-sensitive: "columnSeparator" passes, while
        // "ColumnSeparator" or "column" throws InvalidInputException naming separatorType. Null
        // has already been rejected above.
        if (!"sectionSeparator".equals(separatorType) && !"columnSeparator".equals(separatorType) && !"rowSeparator".equals(separatorType)) {
            throw new InvalidInputException("separatorType", "The field type must be either Section, Row or Column");
        }
    }
}
