/*
 * An immutable request body for updating a project. Every field is optional. validate checks only
 * that a given access level is recognised. updateProjectDo copies a non-empty title or description
 * onto a ProjectDO and reports whether anything changed. Only title and description are written by
 * updateProjectDo.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.foundation.controller.ProjectController;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.core.ProjectDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation object for input, that used update project parameters into DB.
 */
@ApiModel(value = "PatchProject", description = "Model to update a project")
@EntityVersion(1)
public class PatchProjectEntity extends Entity {

    private final String title;
    private final String description;
    private final String accessLevel;

    /**
     * Constructor for updating project parameters.
     */
    @JsonCreator
    public PatchProjectEntity(@JsonProperty("title") String title,
                              @JsonProperty("description") String description,
                              @JsonProperty("accessLevel") String accessLevel) {
        this.title = title;
        this.description = description;
        this.accessLevel = accessLevel;
    }

    @ApiModelProperty(value = "Project's new title.", required = false)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "Project's new description.", required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "Project access level", required = false,
            allowableValues = "private, gated, public")
    @JsonProperty("accessLevel")
    public String getAccessLevel() {
        return accessLevel;
    }

    /**
     * Validate input parameters.
     * Check required parameters and correctness of input data.
     */
    public void validate() {
        List<String> missingParamList = new ArrayList<String>();

        // An empty access level is skipped, so leaving it out passes validation. A non-empty one
        // fails when ProjectController.toAccessLevel returns null for it.
        if (!StringUtil.isEmpty(accessLevel)) {
            // Validate access level value.
            if (ProjectController.toAccessLevel(accessLevel) == null) {
                missingParamList.add("accessLevel");
            }
        }

        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }

    /**
     * Update ProjectDO with new project parameters.
     */
    public boolean updateProjectDo(ProjectDO prjDo) {
        // Returns true only if at least one field was actually changed on prjDo.
        boolean updated = false;
        // Updating the title (if applicable).
        if (!StringUtil.isEmpty(getTitle()) && !getTitle().equals(prjDo.getTitle())) {
            prjDo.setTitle(getTitle());
            updated = true;
        }
        // Updating the description field (if applicable).
        if (!StringUtil.isEmpty(getDescription()) && !getDescription().equals(prjDo.getDescription())) {
            prjDo.setDescription(getDescription());
            updated = true;
        }
        return updated;
    }
}
