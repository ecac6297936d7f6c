/*
 * Immutable JSON summary of a team: its id, title, description, project, parent team and owner.
 * fromTeamRow copies a TeamRow's fields into this entity with no links, then passes the result
 * through closeAsVersion. closeAsVersion accepts only version 1, so any other version makes the
 * factory throw IllegalArgumentException. The JsonCreator constructor uses the same property names
 * as the getters, so Jackson reads back exactly the shape it writes.
 */
package com.galroto.ctf.rest.team.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.team.TeamRow;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "GetSimpleTeam", description = "Model for showing brief teams in a project")
@JsonTypeName("team")
@EntityVersion(1)
public class GetSimpleTeamEntity extends AbstractEntity {
    
    /**
     * Holds the GUID string of the row's id, not the id object itself.
     */
    private final String teamId;
    private final String title;
    private final String description;
    private final String projectId;
    private final String parentTeamId;
    private final String teamOwnerId;
    
    /**
     * Jackson builds instances through this constructor, matching each parameter by its JSON
     * property name. links may be null, and both factories in this class pass null.
     */
    @JsonCreator
    public GetSimpleTeamEntity(
            @JsonProperty("teamId") String teamId, 
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("parentTeamId") String parentTeamId,
            @JsonProperty("teamOwnerId") String teamOwnerId,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.teamId = teamId;
        this.title = title;
        this.description = description;
        this.projectId = projectId;
        this.parentTeamId = parentTeamId;
        this.teamOwnerId = teamOwnerId;
    }
    
    /**
     * Get the value of teamId
     *
     * @return the value of teamId
     */
    @JsonProperty("teamId")
    public String getTeamId() {
        return teamId;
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
     * Get the value of projectId
     *
     * @return the value of projectId
     */
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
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
     * Get the value of teamOwnerId
     *
     * @return the value of teamOwnerId
     */
    @JsonProperty("teamOwnerId")
    public String getTeamOwnerId() {
        return teamOwnerId;
    }

    /**
     * Version 1 returns a fresh copy with null links, so any links the original carried are
     * dropped. Any other version, for example 2, throws IllegalArgumentException.
     */
    @Override
    public GetSimpleTeamEntity closeAsVersion(int version) {
        switch (version) {
            case 1:
                return new GetSimpleTeamEntity(getTeamId(), getTitle(), getDescription(), getProjectId(), getParentTeamId(), getTeamOwnerId(), null);
            default:
                throw new IllegalArgumentException();
        }
    }
    
    /**
     * Maps a TeamRow to the summary form, taking the GUID of the row's id, which must therefore be
     * non-null. The version check runs after construction, so an unsupported version still ends in
     * IllegalArgumentException.
     */
    public static GetSimpleTeamEntity fromTeamRow(TeamRow teamRow, int version) {
        return new GetSimpleTeamEntity(teamRow.getId().getGuid(), teamRow.getTitle(), teamRow.getDescription(),
                teamRow.getProjectId(), teamRow.getParentTeamId(), teamRow.getTeamOwnerId(), null)
            .closeAsVersion(version);

    }
}
