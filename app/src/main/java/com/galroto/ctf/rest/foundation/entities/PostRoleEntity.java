/*
 * Holds the request body for creating a role and checks it before use. The constructor binds each
 * JSON property by name into a final field. The annotated getters expose those values under the
 * same names and feed the Swagger model. validate reads the getters, gathers every missing
 * required value and reports them together in one ParameterException. A flag passed to validate
 * decides whether the role type and project id rules apply.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PostRole", description = "Model to create a role")
@EntityVersion(1)
public class PostRoleEntity extends Entity {

    /**
     * All fields are final and are set once in the constructor, and there is no setter, so a bound
     * request body cannot change afterwards.
     */
    private final String title;
    private final String description;
    private final boolean preventInheritance;
    private final boolean requestable;
    private final String roleType;
    private final String projectId;

    private final boolean autoGrant;

    /**
     * The parameters come in a different order from the fields; the JSON property names, not their
     * positions, decide which value lands in which field.
     */
    public PostRoleEntity(@JsonProperty("roleType") String roleType,
                          @JsonProperty("projectId") String projectId,
                          @JsonProperty("title") String title,
                          @JsonProperty("description") String description,
                          @JsonProperty("preventInheritance") boolean preventInheritance,
                          @JsonProperty("requestable") boolean requestable,
                          @JsonProperty("autoGrant") boolean autoGrant) {
        super();
        this.roleType = roleType;
        this.projectId = projectId;

        this.title = title;
        this.description = description;
        this.preventInheritance = preventInheritance;
        this.requestable = requestable;
        this.autoGrant = autoGrant;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    @ApiModelProperty(required = true)
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(required = false, notes = "Project id or project" +
            " proup id is required if role type is 'Project'. This value" +
            " is ignored for other types.")
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(required = true, allowableValues = "Global, Site, Project")
    @JsonProperty("roleType")
    public String getRoleType() {
        return roleType;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("preventInheritance")
    public boolean isPreventInheritance() {
        return preventInheritance;
    }

    @ApiModelProperty(required = false, notes = "This property is only" +
            " relevant for global and project roles.")
    @JsonProperty("requestable")
    public boolean isRequestable() {
        return requestable;
    }

    @ApiModelProperty(required = false, notes = "This property is only " +
            "relevant for project roles.")
    @JsonProperty("autoGrant")
    public boolean isAutoGrant() { return autoGrant; }

    /**
     * Collects the names of all empty required values in a fixed order (title, description, then
     * roleType or projectId). It then throws once with those names joined by a comma and a space,
     * so a caller sees every problem in one error. When checkForProjectId is false, only title and
     * description are checked. Example: with title empty, roleType "Project", projectId empty and
     * the flag true, the message is "title, projectId".
     */
    public void validate(boolean checkForProjectId) {
        List<String> missingParamList = new ArrayList<>();
        if (StringUtil.isEmpty(getTitle())) {
            missingParamList.add("title");
        }

        if (StringUtil.isEmpty(getDescription())) {
            missingParamList.add("description");
        }

        if (checkForProjectId) {
            if (StringUtil.isEmpty(getRoleType())) {
                missingParamList.add("roleType");
            } else if ("Project".equals(getRoleType())) {
                if (StringUtil.isEmpty(getProjectId())) {
                    missingParamList.add("projectId");
                }
            }
        }

        // Nothing is thrown when the list is empty, so a valid entity simply returns.
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
}
