/*
 * Carries a request to add and remove roles in bulk. It holds two maps from String keys to lists
 * of GetRoleEntity, one for additions and one for deletions. The class only holds and exposes what
 * Jackson deserializes and does not override validate. A map is null when its property is absent
 * from the body.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

/**
 * POJO
 */
@ApiModel(value = "UpdateUserRolesEntity", description = "Model to update the user role")
@EntityVersion(1)
public class PatchUserRolesEntity extends Entity {
    /**
     * Stored without copying, so the getters return the very map instances Jackson built.
     */
    private final Map<String, List<GetRoleEntity>> addUserRolesMap;
    /**
     * Same shape as the add map. A key can appear in both maps, and nothing here resolves that
     * overlap.
     */
    private final Map<String, List<GetRoleEntity>> deleteUserRolesMap;

    /**
     * Constructor
     * @param addUserRolesMap Roles to add
     * @param deleteUserRolesMap Roles to delete
     */
    @JsonCreator
    public PatchUserRolesEntity(@JsonProperty("addUserRolesMap")
                                Map<String, List<GetRoleEntity>> addUserRolesMap,
                                @JsonProperty("deleteUserRolesMap")
                                Map<String, List<GetRoleEntity>> deleteUserRolesMap) {

        this.addUserRolesMap = addUserRolesMap;
        this.deleteUserRolesMap = deleteUserRolesMap;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("addUserRolesMap")
    public Map<String, List<GetRoleEntity>> getAddUserRolesMap() {
        return addUserRolesMap;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("deleteUserRolesMap")
    public Map<String, List<GetRoleEntity>> getDeleteUserRolesMap() {
        return deleteUserRolesMap;
    }
}
