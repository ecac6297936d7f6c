/*
 * Describes the JSON body for creating a project: name, title, description, and an optional
 * template id and access level. Jackson builds it through the @JsonCreator constructor. validate
 * collects every problem before throwing, so a single ParameterException lists all the offending
 * field names joined with ", ". Title and description must be non-empty. accessLevel, when given,
 * must be a value for which ProjectController.toAccessLevel returns non-null. Name and templateId
 * are not checked here.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.foundation.controller.ProjectController;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PostProject", description = "Model to create a project")
@EntityVersion(1)
public class PostProjectEntity extends Entity {
    /**
     * Not checked by validate and not marked required in the Swagger model, so it may be null when
     * the entity reaches its caller.
     */
    private final String name;
    private final String title;
    private final String description;
    private final String templateId;
    private final String accessLevel;

    @JsonCreator
    public PostProjectEntity(@JsonProperty("name")
                             String name,
                             @JsonProperty("title")
                                 String title,
                             @JsonProperty("description")
                                 String description,
                             @JsonProperty("templateId")
                                 String templateId,
                             @JsonProperty("accessLevel")
                                 String accessLevel) {
        this.title = title;
        this.name = name;
        this.description = description;
        this.templateId = templateId;
        this.accessLevel = accessLevel;
    }

    @ApiModelProperty("Project name")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value = "Project title", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "Project description", required = true)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "Project template id", required = false)
    @JsonProperty("templateId")
    public String getTemplateId() {
        return this.templateId;
    }

    /**
     * Kept as text. The Swagger list is documentation only, and the real check is toAccessLevel in
     * validate.
     */
    @ApiModelProperty(value = "Project access level", required = false, allowableValues = "private, gated, public")
    @JsonProperty("accessLevel")
    public String getAccessLevel() {
        return this.accessLevel;
    }

    @Override
    public void validate() {
        List<String> missingParamList = new ArrayList<String>();
        if (StringUtil.isEmpty(getTitle())) {
            missingParamList.add("title");
        }
        if (StringUtil.isEmpty(getDescription())) {
            missingParamList.add("description");
        }
        // An empty or null accessLevel passes and leaves the choice to later code. A supplied
        // value that toAccessLevel cannot map is reported under the same message as a missing
        // field.
        if (!StringUtil.isEmpty(accessLevel) && ProjectController.toAccessLevel(accessLevel) == null) {
            missingParamList.add("accessLevel");
        }

        // Checks run in a fixed order, so the message lists title, description, accessLevel in
        // that order. For example, an empty title and description give "title, description".
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
}
