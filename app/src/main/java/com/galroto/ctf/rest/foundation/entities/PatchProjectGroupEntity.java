package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.core.ProjectDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation object for input, that are used to update project group parameters into DB.
 */
@ApiModel(value = "PatchProjectGroup", description = "Model to update a project group")
@EntityVersion(1)
public class PatchProjectGroupEntity extends Entity {

    /**
     * Both fields are optional; null or empty leaves the stored value as it is.
     */
    private final String title;
    private final String description;

    /**
     * Constructor for updating project group parameters.
     */
    public PatchProjectGroupEntity(@JsonProperty("title") String title,
                                   @JsonProperty("description") String description) {
        this.title = title;
        this.description = description;
    }

    @ApiModelProperty(value = "Project group's new title.", required = false)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "Project group's new description.", required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    /**
     * Validate input parameters.
     * Check required parameters and correctness of input data.
     */
    public void validate() {
        List<String> missingParamList = new ArrayList<String>();

        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }

    /**
     * Update ProjectDO with new project group parameters.
     */
    public boolean updateProjectDo(ProjectDO prjDo) {
        boolean updated = false;
        // Updating the title (if applicable).
        if (!StringUtil.isEmpty(getTitle())) {
            prjDo.setTitle(getTitle());
            updated = true;
        }
        // Updating the description field (if applicable).
        if (!StringUtil.isEmpty(getDescription())) {
            prjDo.setDescription(getDescription());
            updated = true;
        }
        return updated;
    }
}
