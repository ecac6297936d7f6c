/*
 * Carries the JSON body of a role update and applies it to an existing RoleDO. Jackson builds the
 * immutable instance through the annotated constructor. The getters expose the same four property
 * names for serialization and for the Swagger model. updateRoleDo copies title and description
 * only when they are non-empty and differ from the stored values, but copies requestable whenever
 * it differs. Because of that, a request that leaves out requestable, which deserializes to false,
 * turns the flag off. The JSON property preventInheritance is backed by the field blockRecurse,
 * and updateRoleDo does not apply it.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO
 */
@ApiModel(value = "PatchRole", description = "Model to update role data")
@EntityVersion(1)
public class PatchRoleEntity extends Entity {
    private final String title;
    private final String description;
    /**
     * Bound to the JSON name preventInheritance, not to its own name. As a primitive it reads as
     * false when the request omits it.
     */
    private final boolean blockRecurse;
    private final boolean requestable;

    /**
     * Constructor for DTO
     * @param title Title
     * @param description Description
     * @param blockRecurse Prevent Inheritance
     * @param requestable Requestable
     */
    public PatchRoleEntity(@JsonProperty("title")
                           String title,
                           @JsonProperty("description")
                           String description,
                           @JsonProperty("preventInheritance")
                           boolean blockRecurse,
                           @JsonProperty("requestable")
                           boolean requestable) {

        this.title = title;
        this.description = description;
        this.blockRecurse = blockRecurse;
        this.requestable = requestable;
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

    @ApiModelProperty(required = true)
    @JsonProperty("preventInheritance")
    public boolean isPreventInheritance() {
        return blockRecurse;
    }

    @ApiModelProperty(required = false, notes = "This property is only relevant for global and project roles. The value will be set to false if not specified.")
    @JsonProperty("requestable")
    public boolean isRequestable() {
        return requestable;
    }

    /**
     * Applies values from the given role entity to the given role
     * @param roleDo Role
     * @return always true
     */
    public boolean updateRoleDo(RoleDO roleDo) {
        boolean result = false;
        // An empty title means keep the current one. equals is called on the incoming title, so a
        // null stored title simply counts as different and gets replaced.
        if (!StringUtil.isEmpty(getTitle()) && !(getTitle().equals(roleDo.getTitle()))) {
            roleDo.setTitle(getTitle());
            result = true;
        }
        // Same rule as the title: an empty description leaves the stored description untouched.
        if (!StringUtil.isEmpty(getDescription()) && !(getDescription().equals(roleDo.getDescription()))) {
            roleDo.setDescription(getDescription());
            result = true;
        }
        // Unlike the text fields, this has no "not provided" state. For example, a role stored as
        // requestable that receives a body without requestable becomes non-requestable.
        if (this.isRequestable() != roleDo.getRequestable()) {
            roleDo.setRequestable(this.isRequestable());
            result = true;
        }
        // Always reports an update; preventInheritance is not compared here
        return true;
    }

    public void validate() {
        List<String> missingParamList = new ArrayList<String>();
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
}
