/*
 * Holds a minimal view of a user (GUID, username and full name) for monitoring responses, with no
 * links passed to the superclass. fromUserData copies these three values from a UserRow and
 * returns the result of closeAsVersion.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.user.UserRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetUserMonitor", description = "Model to represent monitoring user")
@EntityVersion(1)
public class GetUserMonitorEntity extends AbstractEntity
{

    private final String userId;
    private final String userName;
    private final String fullName;

    @JsonCreator
    public GetUserMonitorEntity(@JsonProperty("userId") String userId, @JsonProperty("userName") String userName, @JsonProperty("fullName") String fullName)
    {
        this.userId = userId;
        this.userName = userName;
        this.fullName = fullName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("userId")
    public String getUserId()
    {
        return userId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("userName")
    public String getUserName()
    {
        return userName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("fullName")
    public String getFullName()
    {
        return fullName;
    }

    /**
     * Only version 1 is accepted, and it returns a copy with the same three values; any other
     * version throws IllegalArgumentException.
     */
    public GetUserMonitorEntity closeAsVersion(int version)
    {
        if (version == 1)
        {
            return new GetUserMonitorEntity(getUserId(), getUserName(), getFullName());
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public static GetUserMonitorEntity fromUserData(UserRow userRow, int version)
    {
        // The row's id must be non-null, since its GUID is read directly.
        return new GetUserMonitorEntity(userRow.getId().getGuid(), userRow.getUsername(), userRow.getFullName()).closeAsVersion(version);
    }

}
