/*
 * Holds the request body for creating a user group. It binds fullname and description from JSON
 * into final fields and exposes them through getters. validate enforces the one required value
 * before the entity is used.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a user group object to be created.
 */
@ApiModel(value = "PostUserGroup", description = "Model to create a user group")
@EntityVersion(1)
public class PostUserGroupEntity extends Entity {

    private final String fullname;
    private final String description;

    @JsonCreator
    public PostUserGroupEntity(@JsonProperty("fullname") String fullname,
                               @JsonProperty("description") String description) {
        super();
        this.fullname = fullname;
        this.description = description;
    }

    /**
     * @return the full name
     */
    @ApiModelProperty(value = "Group's full name", required = true)
    @JsonProperty("fullname")
    public String getFullname() {
        return fullname;
    }

    /**
     * @return the description
     */
    @ApiModelProperty(value = "Group's description", required = false)
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    /**
     * Only fullname is checked, and an empty or absent description is accepted. It uses the same
     * list-and-join shape as the other request entities, so with one possible entry the thrown
     * message is always exactly "fullname".
     */
    public void validate() {
        List<String> missingParamList = new ArrayList<>();
        if (StringUtil.isEmpty(fullname)) {
            missingParamList.add("fullname");
        }
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
}
