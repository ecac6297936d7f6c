/*
 * Immutable JSON and Swagger model of a project member: username, email, full name and _links. It
 * can be built from either a project member row or a user row. Both factories pass null links and
 * then call closeAsVersion, which supplies the user's links. Only resource version 1 is supported.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.user.UserRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Project member", description = "Project member")
@JsonTypeName("projectmember")
@EntityVersion(1)
public class GetProjectMemberEntity extends AbstractEntity {
    private final String username;
    private final String email;
    private final String fullname;

    public GetProjectMemberEntity(@JsonProperty("username") String username, @JsonProperty("email") String email,
            @JsonProperty("fullname") String fullname, @JsonProperty("_links") LinkMap links) {
        super(links);
        this.username = username;
        this.email = email;
        this.fullname = fullname;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("fullname")
    public String getFullname() {
        return fullname;
    }

    /**
     * Returns a new entity rather than changing this one. If the links are null or empty, they are
     * replaced by GetUserEntity.getUserLinks for the username; otherwise the existing links are
     * kept. Any version other than 1 throws IllegalArgumentException.
     */
    public GetProjectMemberEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetProjectMemberEntity(getUsername(), getEmail(), getFullname(), (links == null || links
                    .isEmpty()) ? GetUserEntity.getUserLinks(getUsername(), version) : links);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static GetProjectMemberEntity fromProjectMemberRow(ProjectMemberRow row, int resourceVersion) {
        // The links are passed as null on purpose so that closeAsVersion fills in the default user
        // links. The same holds for fromUserRow below.
        GetProjectMemberEntity result =
                new GetProjectMemberEntity(row.getUsername(), row.getEmail(), row.getFullName(), null);
        return result.closeAsVersion(resourceVersion);
    }

    public static GetProjectMemberEntity fromUserRow(UserRow row, int resourceVersion) {
        GetProjectMemberEntity result =
                new GetProjectMemberEntity(row.getUsername(), row.getEmail(), row.getFullName(), null);
        return result.closeAsVersion(resourceVersion);
    }
}
