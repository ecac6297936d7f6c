/*
 * Request model that carries a set of user names, read from and written to the JSON property
 * userNames.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "GetRolesByUser", description = "Model to take user Names")
@EntityVersion(1)
public class GetUserRolesMapEntity extends Entity {
	
	private final Set<String> userNames;

    @JsonCreator
    public GetUserRolesMapEntity(@JsonProperty("userNames") Set<String> userNames)
    {
    	// The set is stored as given, without a copy, so the caller and this entity share the same
    	// instance.
    	this.userNames = userNames;
    }
    
    @ApiModelProperty(required = true, notes="User Names")
    @JsonProperty("userNames")
    public Set<String> getUserNames()
    {
        return userNames;
    }

}
