/*
 * Carries a partial team update from a JSON request body, built by Jackson through the annotated
 * constructor, where a property left out arrives as null. validate rejects an explicitly empty
 * title, and updateChanges then compares each supplied field with the stored TeamDO. It returns
 * true when any supplied value differs from the stored one, and it copies stored values into the
 * fields the request left unset, so afterwards the entity holds the full target state of the team.
 * Call validate before updateChanges, because updateChanges treats an empty title as absent rather
 * than rejecting it.
 */
package com.galroto.ctf.rest.team.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.team.TeamDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * This entity class defines the properties that can be used during patch
 * operation.
 *
 *
 */

@ApiModel(value = "PatchTeam", description = "Model to update the team data")
@EntityVersion(1)
public class PatchTeamEntity {

    @Inject
    protected UserService userService;

    private String title;
    private String description;
    private List<String> memberUserNames;
    private String teamOwnerName;

    /**
     * Any property missing from the JSON stays null here, and updateChanges reads null as "keep
     * the stored value".
     */
    @JsonCreator
    public PatchTeamEntity(@JsonProperty("title")
                           String title,
                           @JsonProperty("description")
                           String description,
                           @JsonProperty("memberUserNames")
                           List<String> memberUserNames,
                           @JsonProperty("teamOwnerName")
                           String teamOwnerName) {
        this.title = title;
        this.description = description;
        this.memberUserNames = memberUserNames;
        this.teamOwnerName = teamOwnerName;

    }

    @ApiModelProperty(value = "title", dataType = "String", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "description", dataType = "String")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "member user name")
    @JsonProperty("memberUserNames")
    public List<String> getMemberUserNames() {
        return memberUserNames;
    }

    @ApiModelProperty(value = "team owner user name", dataType = "String")
    @JsonProperty("teamOwnerName")
    public String getTeamOwnerName() {
        return teamOwnerName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public void setMemberUserNames(List<String> memberUserNames) {
        this.memberUserNames = memberUserNames;
    }

    public void setTeamOwnerName(String teamOwnerName) {
        this.teamOwnerName = teamOwnerName;
    }


    /**
     * A null title means the title is not being patched and passes. Only an empty string is
     * reported, so "title": "" fails while an omitted title succeeds.
     */
    public void validate() {
        List<String> missingFields = new ArrayList<String>();
        if (title != null && title.length() == 0) {
            missingFields.add("title");
        }

        // The collected field names are joined with ", ", giving "title" for the single check, and
        // passed as the first argument of the exception.
        if (!missingFields.isEmpty()) {
            String[] paramArray = new String[missingFields.size()];
            paramArray = missingFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(
                    params,
                    "Title cannot be empty");
        }

    }

    /**
     * Each field follows the same pattern: a supplied and different value sets the flag, and
     * otherwise the stored value is written back into this entity. Skipped fields therefore never
     * count as changes.
     */
    public boolean updateChanges(TeamDO teamDO) {
        boolean updated = false;
        // The title uses StringUtil.isEmpty, so an empty title also falls back to the stored one.
        // Description and owner below only test for null, so an empty string there counts as a
        // change when the stored value differs.
        if (!StringUtil.isEmpty(getTitle()) && !getTitle().equals(teamDO.getTitle())) {
            updated = true;
        } else {
            setTitle(teamDO.getTitle());
        }
        if (description != null && !description.equals(teamDO.getDescription())) {
            updated = true;
        } else {
            setDescription(teamDO.getDescription());
        }
        if (teamOwnerName != null && !teamOwnerName.equals(teamDO.getTeamOwnerName())) {
            updated = true;
        } else {
            setTeamOwnerName(teamDO.getTeamOwnerName());
        }
        // Order does not matter for members. With stored [a, b] and requested [b, a], the sizes
        // match and removing the requested names leaves nothing, so no change is flagged. With
        // stored [a, b] and requested [a], the sizes differ, so a change is flagged.
        if (memberUserNames != null) {
            if (teamDO.getMemberUserNames() == null) {
                updated = true;
            } else if (memberUserNames.size() != teamDO.getMemberUserNames().length) {
                updated = true;
            } else {
                // The stored array is copied into a new ArrayList so that removeAll can run
                // without touching the TeamDO's own array.
                List<String> tempList = new ArrayList<>(Arrays.asList(teamDO.getMemberUserNames()));
                tempList.removeAll(memberUserNames);
                if (!tempList.isEmpty()) {
                    updated = true;
                }
            }
        } else {
            // Arrays.asList returns a fixed-size list backed by the stored array.
            setMemberUserNames(Arrays.asList(teamDO.getMemberUserNames()));
        }

        return updated;
    }

}
