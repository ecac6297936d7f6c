package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.Set;

/**
 * This is output Entity class that is used as part of responses that
 * give Mapping of User names and Roles
 */
@ApiModel("User Role Matrix")
@EntityVersion(1)
public class GetUserRolesMapResponseEntity extends Entity {
	
	/**
	 * Keyed by username, and each value holds that user's set of roles.
	 */
	private final Map<String, Set<String>> userRoleMap;
	
	@JsonCreator
    public GetUserRolesMapResponseEntity(@JsonProperty("userRoleMap") Map<String, Set<String>> userRoleMap)
    {
    	// Stored as given, without a copy, so later changes to the caller's map show up here.
    	this.userRoleMap = userRoleMap;
    }
	
	@ApiModelProperty(required = false)
    @JsonProperty("userRoleMap")
    public Map<String, Set<String>> getUserRoleMap()
    {
        return userRoleMap;
    }

}
