/*
 * Reports the outcome of a bulk user-role update. It carries the set of users, counts of roles
 * added and deleted, and, per key, the sets of GetRoleEntity that could not be added or removed.
 * Unlike the request entities it does not extend Entity, so it has no validate step. It is filled
 * through the constructor and read back through getters whose @JsonProperty names match the
 * constructor's. That lets Jackson both write it out and read it back.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.Map;
import java.util.Set;

/**
 * POJO
 */
@ApiModel(value = "UpdateUserRolesResponseEntity", description = "Model to describe the success and failure when user role is updated")
@EntityVersion(1)
public class PatchUserRolesResponseEntity {
    /**
     * A Set, so each user string appears at most once however many roles were touched.
     */
    private final Set<String> users;
    /**
     * The counts are computed by whoever builds the response. Nothing here checks them against the
     * failure maps.
     */
    private final int rolesAdded;
    private final int rolesDeleted;
    /**
     * Failures use sets rather than the request's lists, so repeated roles under one key collapse
     * as far as GetRoleEntity equality allows.
     */
    private final Map<String, Set<GetRoleEntity>> rolesAddedFailed;
    private final Map<String, Set<GetRoleEntity>> rolesDeletedFailed;

    /**
     * Constructor
     * @param users Users
     * @param rolesAdded Added roles
     * @param rolesDeleted Deleted roles
     * @param rolesAddedFailed Failed role adds
     * @param rolesDeletedFailed Failed role deletions
     */
    @JsonCreator
    public PatchUserRolesResponseEntity(@JsonProperty("users")
                                        Set<String> users,
                                        @JsonProperty("rolesAdded")
                                        int rolesAdded,
                                        @JsonProperty("rolesDeleted")
                                        int rolesDeleted,
                                        @JsonProperty("rolesAddedFailed")
                                        Map<String, Set<GetRoleEntity>> rolesAddedFailed,
                                        @JsonProperty("rolesDeletedFailed")
                                        Map<String, Set<GetRoleEntity>> rolesDeletedFailed) {

        this.users = users;
        this.rolesAdded = rolesAdded;
        this.rolesDeleted = rolesDeleted;
        this.rolesAddedFailed = rolesAddedFailed;
        this.rolesDeletedFailed = rolesDeletedFailed;
    }

    @JsonProperty("users")
    public Set<String> getUsers() {
        return users;
    }

    @JsonProperty("rolesAdded")
    public int getRolesAdded() {
        return rolesAdded;
    }

    @JsonProperty("rolesDeleted")
    public int getRolesDeleted() {
        return rolesDeleted;
    }

    @JsonProperty("rolesAddedFailed")
    public Map<String, Set<GetRoleEntity>> getRolesAddedFailed() {
        return rolesAddedFailed;
    }

    @JsonProperty("rolesDeletedFailed")
    public Map<String, Set<GetRoleEntity>> getRolesDeletedFailed() {
        return rolesDeletedFailed;
    }
}
