/*
 * A request body carrying a list of preference changes. validate rejects a null or empty list with
 * a ParameterException naming "preferences". It then validates each entry in list order, and the
 * first failing entry stops the loop.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.List;

@ApiModel(value = "PatchPreferences", description = "Model to set preferences")
@EntityVersion(1)
public class PatchPreferencesEntity extends Entity {
    private final List<PatchPreferenceEntity> preferences;

    public PatchPreferencesEntity(@JsonProperty("preferences") List<PatchPreferenceEntity> preferences) {
        this.preferences = preferences;
    }

    public List<PatchPreferenceEntity> getPreferences() {
        return preferences;
    }

    /**
     * Validate retrieved User preferences parameters.
     * Check required parameters and correctness of input data.
     */
    public void validate() {
        if (preferences == null || preferences.isEmpty()) {
            throw new ParameterException("preferences");
        }

        // Each entry's validate throws on its own error, so only the first bad preference is
        // reported.
        for (PatchPreferenceEntity preference : preferences) {
            preference.validate();
        }
    }
}
