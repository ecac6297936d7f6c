/*
 * Immutable JSON view of one access role, built either from a full role object or from a list row
 * through the two static factories. Each factory fills the constructor with null links and then
 * calls closeAsVersion, which for resource version 1 returns a copy carrying the default self,
 * delete and update links from getLinks; any other version throws. The stored id is hidden from
 * JSON by getId and written out through getJsonSafeId instead. The Java field for inheritance is
 * named blockRecurse, but it reads and writes the JSON name preventInheritance.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.RoleController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Role", description = "Role model")
@JsonTypeName("role")
@EntityVersion(1)
public class GetRoleEntity extends AbstractEntity {

    /**
     * Role guid string; it reaches JSON only through getJsonSafeId, because getId is ignored by
     * Jackson.
     */
    private final String id;

    private final String title;

    private final String description;

    private final String createdInProjectId;

    private final String status;

    private final String roleType;

    /**
     * Holds the value passed in as preventInheritance, so the source's block-recurse flag is
     * exposed under that public name.
     */
    private final boolean blockRecurse;

    private final boolean requestable;

    /**
     * Stays internal because getVersion is ignored by Jackson; it is -1 when the entity comes from
     * a role row.
     */
    private final int version;

    /**
     * Used both by Jackson and by the factories. The links may be null or empty; in that case
     * closeAsVersion later replaces them with the default link set.
     */
    public GetRoleEntity(@JsonProperty("id") String id, @JsonProperty("version") int version,
            @JsonProperty("title") String title, @JsonProperty("description") String description,
            @JsonProperty("createdInProjectId") String createdInProjectId,
            @JsonProperty("status") String status, @JsonProperty("roleType") String roleType,
            @JsonProperty("preventInheritance") boolean preventInheritance,
            @JsonProperty("requestable") boolean requestable, @JsonProperty("_links")
            LinkMap links) {
        super(links);
        this.id = id;
        this.version = version;
        this.title = title;
        this.description = description;
        this.createdInProjectId = createdInProjectId;
        this.status = status;
        this.roleType = roleType;
        this.blockRecurse = preventInheritance;
        this.requestable = requestable;
    }

    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return this.id;
    }

    /**
     * Returns null when no id is set, otherwise the id's string form, so the JSON "id" property
     * mirrors the field exactly.
     */
    @ApiModelProperty(value = "TeamForge Id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        if (this.id == null) {
            return null;
        } else {
            return this.id.toString();
        }
    }

    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public int getVersion() {
        return this.version;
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

    /**
     * Left out of the JSON when null, which happens when the source role has no creating project.
     */
    @JsonProperty("createdInProjectId")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String getCreatedInProjectId() {
        return createdInProjectId;
    }

    @JsonProperty("status")
    @ApiModelProperty(required = true, allowableValues = "A (Active), U (User-class), S (System)")
    public String getStatus() {
        return status;
    }

    @JsonProperty("roleType")
    public String getRoleType() {
        return roleType;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("preventInheritance")
    public boolean isPreventInheritance() {
        return blockRecurse;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("requestable")
    public boolean isRequestable() {
        return requestable;
    }

    /**
     * Only resource version 1 is supported. The result is a new entity with the same field values.
     * Existing non-empty links are kept; null or empty links are replaced by getLinks built from
     * this role's id. For example, a role from fromRoleDO arrives with null links and leaves with
     * self, delete and update.
     */
    public GetRoleEntity closeAsVersion(int resourceVersion) {
        if (resourceVersion == 1) {
            return new GetRoleEntity(getId(), getVersion(), getTitle(),
                    getDescription(), getCreatedInProjectId(), getStatus(), getRoleType(),
                    isPreventInheritance(), isRequestable(), ((this.links == null) ||
                                                             (this.links.isEmpty())
                                                             ? getLinks(getId(),
                            resourceVersion)
                                                             : this.links));
        }
        // Any resource version other than 1, for example 2, ends here with no message.
        throw new IllegalArgumentException();
    }

    /**
     * Takes the guid of the role id and, when present, of the creating project id. The null links
     * passed to the constructor make closeAsVersion attach the defaults.
     */
    public static GetRoleEntity fromRoleDO(RoleDO rdo, int resourceVersion) {
        GetRoleEntity result = new GetRoleEntity(rdo.getId().getGuid(),
                rdo.getVersion(),
                rdo.getTitle(),
                rdo.getDescription(),
                rdo.getCreatedInProjectId() == null ? null :
                rdo.getCreatedInProjectId().getGuid(),
                rdo.getStatus(),
                rdo.getRoleType(),
                rdo.getBlockRecurse(),
                rdo.getRequestable(), null);
        return result.closeAsVersion(resourceVersion);
    }

    /**
     * The row's project id becomes createdInProjectId and its type becomes roleType; links are
     * filled in by closeAsVersion as in fromRoleDO.
     */
    public static GetRoleEntity fromRoleRow(RoleRow row, int resourceVersion) {
        // A role row carries no version, so -1 is used instead.
        GetRoleEntity result = new GetRoleEntity(row.getId().getGuid(),
                -1,
                row.getTitle(),
                row.getDescription(),
                (row.getProjectId() == null ? null : row.getProjectId().getGuid()),
                row.getStatus(),
                row.getType(),
                row.getBlockRecurse(),
                row.getRequestable(), null);
        return result.closeAsVersion(resourceVersion);
    }

    public static LinkMap getLinks(String roleId, int resourceVersion) {

        LinkMap result = new LinkMap();
        // The self link must be added first, because the next two links reuse its href.
        result.addSelf(Link.toMethod(RoleController.class, "getRole", roleId));
        // Delete and update point at the same URL as self and differ only in HTTP method (DELETE,
        // PATCH).
        result.add("delete", result.getSelf().getHref(), "DELETE");
        result.add("update", result.getSelf().getHref(), "PATCH");
        return result;
    }
}
