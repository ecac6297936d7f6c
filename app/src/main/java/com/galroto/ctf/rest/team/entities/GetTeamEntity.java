/*
 * JSON representation of a single team's full details: title, description, parent and project ids,
 * owner, member user names, audit fields, a version number and hypermedia links. fromTeamDomain
 * converts a TeamDO and builds self, delete and update links, all pointing at the team's item URL
 * from TeamController. The update link also echoes the version as an entity tag. closeAsVersion
 * copies the entity for representation version 1, keeping its links, and rejects every other
 * version.
 */
package com.galroto.ctf.rest.team.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.team.controller.TeamController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.team.TeamDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

@ApiModel(value = "GetTeam", description = "Model for showing team details")
@JsonTypeName("team")
@EntityVersion(1)
public class GetTeamEntity extends AbstractEntity {

    /**
     * Team GUID string. It reaches JSON only through getJsonSafeId, because getId is ignored by
     * Jackson.
     */
    private final String teamId;
    private final String title;
    private final String description;
    private final String parentTeamId;
    private final String projectId;
    private final String teamOwnerName;
    private String teamOwnerId;
    /**
     * Stored as the array passed in and returned by the getter as is, so holders of either
     * reference see the same array.
     */
    private String[] memberUserNames;
    /**
     * Version number copied from the domain object; fromTeamDomain also turns it into the update
     * link's entity tag.
     */
    private final int version;
    private final Date dateCreated;
    private final String createdBy;
    /**
     * Serialized and read under the JSON name lastModifiedDate, not lastModified.
     */
    private final Date lastModified;
    private final String lastModifiedBy;
    private final Boolean isDeleted;

    /**
     * The JSON property annotations, not the Java names, define the wire format. For example, the
     * lastModified field maps to lastModifiedDate, and createdBy is exposed through
     * getCreatedById. Parameter order matters, because closeAsVersion and fromTeamDomain pass many
     * Strings positionally.
     */
    @JsonCreator
    public GetTeamEntity(
            @JsonProperty("teamId") String teamId,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("parentTeamId") String parentTeamId,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("teamOwnerName") String teamOwnerName,
            @JsonProperty("teamOwnerId") String teamOwnerId,
            @JsonProperty("memberUserNames") String[] memberUserNames,
            @JsonProperty("version") int version,
            @JsonProperty("dateCreated") Date dateCreated,
            @JsonProperty("createdBy") String createdBy,
            @JsonProperty("lastModifiedDate") Date lastModified,
            @JsonProperty("lastModifiedBy") String lastModifiedBy,
            @JsonProperty("isDeleted") Boolean isDeleted,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.teamId = teamId;
        this.title = title;
        this.description = description;
        this.memberUserNames = memberUserNames;
        this.version = version;
        this.teamOwnerName = teamOwnerName;
        this.teamOwnerId = teamOwnerId;
        this.parentTeamId = parentTeamId;
        this.projectId = projectId;
        this.dateCreated = dateCreated;
        this.createdBy = createdBy;
        this.lastModified = lastModified;
        this.lastModifiedBy = lastModifiedBy;
        this.isDeleted = isDeleted;
    }

    /**
     * Plain accessor used by closeAsVersion. It is hidden from JSON and from the API model so that
     * teamId appears only once, through getJsonSafeId.
     */
    @JsonIgnore
    @ApiModelProperty(hidden = true)
    public String getId() {
        return teamId;
    }

    /**
     * Writes the id under teamId. It returns null when no id is set and otherwise returns the same
     * string.
     */
    @JsonProperty("teamId")
    @ApiModelProperty(value = "TeamForge Id", name = "teamId", required = true)
    public String getJsonSafeId() {
        if (null == teamId) {
            return null;
        }
        return teamId.toString();
    }

    /**
     * Get the value of title
     *
     * @return the value of title
     */
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    /**
     * Get the value of description
     *
     * @return the value of description
     */
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    /**
     * Get the value of parentTeamId
     *
     * @return the value of parentTeamId
     */
    @JsonProperty("parentTeamId")
    public String getParentTeamId() {
        return parentTeamId;
    }

    /**
     * Get the value of projectId
     *
     * @return the value of projectId
     */
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    /**
     * Get the value of teamOwnerName
     *
     * @return the value of teamOwnerName
     */
    @JsonProperty("teamOwnerName")
    public String getTeamOwnerName() {
        return teamOwnerName;
    }

    /**
     * Get the value of teamOwnerId
     *
     * @return the value of teamOwnerId
     */
    @JsonProperty("teamOwnerId")
    public String getTeamOwnerId() {
        return teamOwnerId;
    }

    /**
     * Get the value of memberUserNames
     *
     * @return the value of memberUserNames
     */
    @JsonProperty("memberUserNames")
    public String[] getMemberUserNames() {
        return memberUserNames;
    }

    /**
     * Get the value of version
     *
     * @return the value of version
     */
    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    /**
     * Get dateCreated
     *
     * @return the value of dateCreated
     */
    @JsonProperty("dateCreated")
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Get createdBy
     *
     * @return the value of createdBy
     */
    @JsonProperty("createdBy")
    public String getCreatedById() {
        return createdBy;
    }

    /**
     * Get the value of lastModified
     *
     * @return the value of lastModified
     */
    @JsonProperty("lastModifiedDate")
    public Date getDateLastModified() {
        return lastModified;
    }

    /**
     * Get the value of lastModifiedBy
     *
     * @return the value of lastModifiedBy
     */
    @JsonProperty("lastModifiedBy")
    public String getLastModifiedById() {
        return lastModifiedBy;
    }

    /**
     * Gets the value of isDeleted
     * @return the value of isDeleted
     */
    @JsonProperty("isDeleted")
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    /**
     * Version 1 rebuilds the entity with every field and the same links object. Any other version
     * throws IllegalArgumentException.
     */
    @Override
    public GetTeamEntity closeAsVersion(int version) {
        switch (version) {
            case 1:
                return new GetTeamEntity(getId(), getTitle(), getDescription(), getParentTeamId(), getProjectId(), getTeamOwnerName(), getTeamOwnerId(),
                        getMemberUserNames(), getVersion(), getDateCreated(), getCreatedById(), getDateLastModified(), getLastModifiedById(), getIsDeleted(), links);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Requires teamDO.getId() to be non-null, since its GUID is read for the id and again for each
     * link. A null owner id is allowed.
     */
    public static GetTeamEntity fromTeamDomain(TeamDO teamDO) {
        // Unwraps the owner id to its GUID only when present; otherwise teamOwnerId is null.
        String teamOwnerId = (teamDO.getTeamOwnerId() != null) ? teamDO.getTeamOwnerId().getGuid() : null;
        // All three links share one href from TeamController.itemLink, and delete and update add
        // the DELETE and PATCH methods. For update, a version of 5 becomes a weak EntityTag, whose
        // header form is W/"5". That string is URL-encoded and appended as the $If-Match query
        // parameter, so the PATCH carries the version the client read.
        return new GetTeamEntity(teamDO.getId().getGuid(), teamDO.getTitle(), teamDO.getDescription(), teamDO.getParentTeamId(), teamDO.getProjectId(), teamDO.getTeamOwnerName(),
                teamOwnerId, teamDO.getMemberUserNames(),teamDO.getVersion(),teamDO.getCreatedDate(), teamDO.getCreatedBy(),
                teamDO.getLastModifiedDate(), teamDO.getLastModifiedBy(), teamDO.getIsDeleted(),
                new LinkMap().add("self", TeamController.itemLink(teamDO.getId().getGuid()).getHref())
                                .add("delete", TeamController.itemLink(teamDO.getId().getGuid()).getHref(), "DELETE")
                                .add("update", TeamController.itemLink(teamDO.getId().getGuid()).getHref() + "?$If-Match="+URLEncoder.encode(new EntityTag(String.valueOf(teamDO.getVersion()), true).toString()), "PATCH")
        );
    }
}
