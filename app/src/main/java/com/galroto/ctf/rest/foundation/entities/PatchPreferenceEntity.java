/*
 * An immutable request body setting one user preference by name and value. validate works in two
 * stages. First it rejects a missing name or value, reporting both together in one
 * ParameterException. Then it applies value rules for four known names. Any other name is accepted
 * with any non-empty value.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PatchPreference", description = "Model to set preference")
@EntityVersion(1)
public class PatchPreferenceEntity extends Entity {
    private final String name;
    private final String value;

    @JsonCreator
    public PatchPreferenceEntity(@JsonProperty("name") String name,
                                 @JsonProperty("value") String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Preference Name.
     * @return the user's preference name.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * Preference Value.
     * @return the user's preference value.
     */
    @ApiModelProperty(required = true)
    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    /**
     * Validate preference input parameters.
     * Check required parameters and correctness of input data.
     */
    public void validate() {
        // Collects every missing field before throwing, so a body with neither field gives the
        // message "name, value".
        List<String> missingParamList = new ArrayList<String>();
        if (StringUtil.isEmpty(getName())) {
            missingParamList.add("name");
        }
        if (StringUtil.isEmpty(getValue())) {
            missingParamList.add("value");
        }
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
        // Runs only after the presence check, so getValue() is non-null here and can be compared
        // directly.
        if ("monitoringCcSelf".equals(getName())) {
            // Validate monitoringCcSelf value.
            if (!getValue().equals("true") && !getValue().equals("false")) {
                throw new InvalidInputException("monitoringCcSelf",
                        "monitoringCcSelf value must be 'true' or 'false'.");
            }
        } else if ("monitorNotification".equals(getName())) {
            // Validate monitorNotification value.
            if (!getValue().equals("email") && !getValue().equals("digest") &&
                    !getValue().equals("none")) {
                throw new InvalidInputException("monitorNotification",
                        "monitorNotification value must be 'email', 'digest' or 'none'.");
            }
        } else if ("EncodingInExport".equals(getName())) {
            // Validate (export) encoding value.
            if (!Charset.availableCharsets().keySet().contains(getValue())) {
                throw new InvalidInputException("EncodingInExport",
                        getValue() + " is not a valid encoding.");
            }
        } else if ("notifyRelationship".equals(getName())) {
            // Validate notifyRelationship value.
            if (!"true".equals(getValue()) && !"false".equals(getValue())) {
                throw new InvalidInputException("notifyRelationship",
                        "notifyRelationship value must be 'true' or 'false'.");
            }
        }
    }
}
