/*
 * Carries the JSON body for creating a team, holding a title, description, parent team id, member
 * user names and owner name. Jackson fills it through the annotated constructor, and the getters
 * expose the same property names when it is written back out. validate enforces the one rule the
 * code checks, a non-empty title, by throwing InvalidInputException that names the field.
 */
package com.galroto.ctf.rest.team.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.axis.types.Entity;

/**
 * This entity class defines the properties that can be used during post
 * operation.
 *
 *
 */

@ApiModel(value = "PostTeam", description = "Model to create a team")
@EntityVersion(1)
public class PostTeamEntity extends Entity {

    private static final long serialVersionUID = 0;

    private String title;
    private String description;
    private String parentTeamId;
    private List<String> memberUserNames;
    private String teamOwnerName;

    /**
     * A property absent from the JSON arrives as null. Only title is checked later, so the other
     * properties may stay null.
     */
    @JsonCreator
    public PostTeamEntity(@JsonProperty("title")
                          String title,
                          @JsonProperty("description")
                          String description,
                          @JsonProperty("parentTeamId")
                          String parentTeamId,
                          @JsonProperty("memberUserNames")
                          List<String> memberUserNames,
                          @JsonProperty("teamOwnerName")
                          String teamOwnerName
    ) {
        this.title = title;
        this.description = description;
        this.parentTeamId = parentTeamId;
        this.memberUserNames = memberUserNames;
        this.teamOwnerName = teamOwnerName;
    }


    /**
     * Unlike the patch entity, a null title fails here as well, because StringUtil.isEmpty covers
     * both the null and the empty case, so creation always needs a title.
     */
    public void validate() {
        List<String> missingFields = new ArrayList<String>();
        if (StringUtil.isEmpty(title)) {
            missingFields.add("title");
        }
        // The missing field names are joined with ", " into the first argument of the exception.
        // Since only title is checked, that argument is always "title".
        if (!missingFields.isEmpty()) {
            String[] paramArray = new String[missingFields.size()];
            paramArray = missingFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(
                    params,
                    "Title cannot be empty or null");
        }

    }

    @ApiModelProperty(value = "Team Title", dataType = "String", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "Team description", dataType = "String")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "Parent team Id", dataType = "String")
    @JsonProperty("parentTeamId")
    public String getParentTeamId() {
        return parentTeamId;
    }

    @ApiModelProperty(value = "Member user names")
    @JsonProperty("memberUserNames")
    public List<String> getMemberUserNames() {
        return memberUserNames;
    }

    @ApiModelProperty(value = " Team owner user name", dataType = "String")
    @JsonProperty("teamOwnerName")
    public String getTeamOwnerName() {
        return teamOwnerName;
    }

}
