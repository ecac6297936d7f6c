/*
 * Represents a member of a project group as username, email, full name and an admin flag, with
 * links. One factory fills it from a ProjectMemberRow, where the caller decides the admin flag.
 * The other fills it from a UserRow, which is always marked admin. Both then pass through
 * closeAsVersion.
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

@ApiModel(value = "Project group member", description = "Project group member")
@JsonTypeName("project-group-member")
@EntityVersion(1)
public class GetProjectGroupMemberEntity extends AbstractEntity {
	private final String username;
	private final String email;
	private final String fullname;
	private final boolean admin;

	/**
	 * links may be null; closeAsVersion later replaces a null or empty map with a new empty one.
	 */
	public GetProjectGroupMemberEntity(@JsonProperty("username") String username,
			@JsonProperty("email") String email,
			@JsonProperty("fullname") String fullname,
			@JsonProperty("admin") boolean admin,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.username = username;
		this.email = email;
		this.fullname = fullname;
		this.admin = admin;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("username")
	public String getUsername() {
		return this.username;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("email")
	public String getEmail() {
		return this.email;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("fullname")
	public String getFullname() {
		return this.fullname;
	}

	public boolean isAdmin() {
		return admin;
	}

	/**
	 * Only version 1 is accepted; other values throw IllegalArgumentException. Non-empty links are
	 * kept, otherwise an empty LinkMap is used.
	 */
	public GetProjectGroupMemberEntity closeAsVersion(int version) {
		if (version == 1) {
			return new GetProjectGroupMemberEntity(getUsername(),
					getEmail(),
					getFullname(),
					isAdmin(),
					links != null && !links.isEmpty() ? links : new LinkMap()
			);
		}
		throw new IllegalArgumentException();
	}

	/**
	 * The admin flag is not read from the row but passed in by the caller.
	 */
	public static GetProjectGroupMemberEntity fromProjectMemberRow(
			ProjectMemberRow row, boolean admin, int resourceVersion) {
		GetProjectGroupMemberEntity result = new GetProjectGroupMemberEntity(
				row.getUsername(),
				row.getEmail(),
				row.getFullName(),
				admin,
				null
		);
		return result.closeAsVersion(resourceVersion);
	}

	/**
	 * Every entity built here reports admin as true, whatever the row holds.
	 */
	public static GetProjectGroupMemberEntity fromUserRow(UserRow row, int resourceVersion) {
		GetProjectGroupMemberEntity result = new GetProjectGroupMemberEntity(
				row.getUsername(),
				row.getEmail(),
				row.getFullName(),
				true,
				null
		);
		return result.closeAsVersion(resourceVersion);
	}
}
