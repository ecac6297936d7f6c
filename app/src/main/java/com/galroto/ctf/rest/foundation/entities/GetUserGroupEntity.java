/*
 * Represents one user group as a REST entity: its identifier, full name and description as JSON
 * fields, plus links and a version number that stays out of the JSON. Both factories build an
 * instance with no links, then pass it through closeAsVersion, which returns a copy carrying
 * either the links already present or the default self, delete and update links. The version has
 * to be set on that copy after closeAsVersion, because the copy is built without one and starts at
 * 0.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.UserGroupController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.group.GroupDO;
import com.jalvinex.sf.server.services.group.GroupRow;

import io.swagger.annotations.ApiModelProperty;

public class GetUserGroupEntity extends AbstractEntity
{
    private final String id;
    private final String fullname;
    private final String description;
    private int version;

    public GetUserGroupEntity(@JsonProperty("id") String id, @JsonProperty("fullname") String fullname, @JsonProperty("description") String description,
            @JsonProperty("_links") LinkMap links)
    {
        super(links);
        this.id = id;
        this.fullname = fullname;
        this.description = description;
    }

    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId()
    {
        return id;
    }

    @ApiModelProperty(value = "TeamForge Id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId()
    {
        // The id is already a String, so this returns the same value, and null stays null.
        return id == null ? null : id.toString();
    }
    
    @ApiModelProperty(value = "Group's full name", required = true)
    @JsonProperty("fullname")
    public String getFullname()
    {
        return fullname;
    }

    @ApiModelProperty(value = "Group's description", required = true)
    @JsonProperty("description")
    public String getDescription()
    {
        return description;
    }

    /**
     * Only version 1 is accepted; any other value throws IllegalArgumentException. The new
     * instance reuses this one's links when they are non-null and non-empty, and otherwise builds
     * them from the id. The version field is not carried over.
     */
    public GetUserGroupEntity closeAsVersion(int version)
    {
        if (version == 1)
        {
            return new GetUserGroupEntity(getId(), getFullname(), getDescription(), links != null && !links.isEmpty() ? links : getUserGroupLinks(getId(), version));
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public int getVersion()
    {
        return version;
    }

    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * The self link points at the controller's getItem method for the group id, and delete and
     * update reuse that same href with DELETE and PATCH.
     */
    public static LinkMap getUserGroupLinks(String groupId, int version)
    {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(UserGroupController.class, "getItem", groupId));
        result.add("delete", result.getSelf().getHref(), "DELETE");
        result.add("update", result.getSelf().getHref(), "PATCH");
        return result;
    }

    public static GetUserGroupEntity fromGroupDO(GroupDO grpDo, int resurceVersion)
    {
        GetUserGroupEntity entity = new GetUserGroupEntity(grpDo.getId().getGuid(), grpDo.getFullName(), grpDo.getDescription(), null);
        entity = entity.closeAsVersion(resurceVersion);
        // Set after closeAsVersion, since the returned copy starts with version 0.
        entity.setVersion(grpDo.getVersion());
        return entity;
    }

    public static GetUserGroupEntity fromGroupRow(GroupRow grpRow, int resurceVersion)
    {
        GetUserGroupEntity entity = new GetUserGroupEntity(grpRow.getId().getGuid(), grpRow.getFullName(), grpRow.getDescription(), null);
        entity = entity.closeAsVersion(resurceVersion);
        // The row's version can be null; unboxing it would throw NullPointerException, so in that
        // case the entity keeps version 0.
        if (grpRow.getVersion() != null)
        {
            entity.setVersion(grpRow.getVersion());
        }
        return entity;
    }
}
