/*
 * A request body carrying a list of configuration changes. validate rejects a null or empty list
 * with a ParameterException naming "properties". It then validates each entry in list order, so
 * the first invalid entry's exception ends the check and later entries are not examined.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(value = "PatchConfigurations", description = "Model to set configurations")
@EntityVersion(1)
public class PatchConfigurationsEntity extends Entity {
    private final List<PatchConfigurationEntity> properties;

    public PatchConfigurationsEntity(@JsonProperty("properties") List<PatchConfigurationEntity> properties) {
        this.properties = properties;
    }

    public List<PatchConfigurationEntity> getProperties() {
        return properties;
    }

    public void validate() {
        if (properties == null || properties.isEmpty()) {
            throw new ParameterException("properties");
        }
        for (PatchConfigurationEntity config : properties) {
            config.validate();
        }
    }
}
