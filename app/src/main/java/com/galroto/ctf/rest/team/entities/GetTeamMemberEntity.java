/*
 * JSON representation of one team member: user id, user name, email and full name, built from a
 * UserRow. fromUserRow reads the row's fields and passes the entity through closeAsVersion, which
 * accepts only version 1.
 */
package com.galroto.ctf.rest.team.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.user.UserRow;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "GetTeamMember", description = "Model for showing details of members in a team")
@JsonTypeName("teamMembers")
@EntityVersion(1)
public class GetTeamMemberEntity extends AbstractEntity {

    private String userId;
    private String userName;
    private String emailId;
    /**
     * Serialized and read under the JSON name fullName, not userFullName.
     */
    private String userFullName;

    /**
     * Parameter order is id, user name, email, full name, which differs from the field order.
     * fromUserRow and closeAsVersion depend on this order because all four parameters are Strings.
     */
    @JsonCreator
    public GetTeamMemberEntity(
            @JsonProperty("userId") String userId,
            @JsonProperty("userName") String userName,
            @JsonProperty("emailId") String emailId,
            @JsonProperty("fullName") String userFullName,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.userId = userId;
        this.userFullName = userFullName;
        this.userName = userName;
        this.emailId = emailId;
    }

    /**
     * Get the userId
     *
     * @return the value of userId
     */
    @JsonProperty("userId")
    public String getUserId() {
        return userId;
    }

    /**
     * Get the username
     *
     * @return the value of username
     */
    @JsonProperty("userName")
    public String getUserName() {
        return userName;
    }

    /**
     * Get the userFullName
     *
     * @return the value of userFullName
     */
    @JsonProperty("fullName")
    public String getUserFullName() {
        return userFullName;
    }

    /**
     * Get the emailId
     *
     * @return the value of emailId
     */
    @JsonProperty("emailId")
    public String getEmailId() {
        return emailId;
    }

    /**
     * Version 1 returns a copy with the same links. Any other version throws
     * IllegalArgumentException.
     */
    @Override
    public GetTeamMemberEntity closeAsVersion(int version) {
        switch (version) {
            case 1:
                return new GetTeamMemberEntity(getUserId(), getUserName(), getEmailId(), getUserFullName(), links);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Uses the GUID of the row's id. Links start as null, so the returned copy has none.
     */
    public static GetTeamMemberEntity fromUserRow(UserRow userRow, int version) {
        return new GetTeamMemberEntity(userRow.getId().getGuid(), userRow.getUsername(), userRow.getEmail(), userRow.getFullName(), null)
                .closeAsVersion(version);
    }

}
