/*
 * Represents one project inside a project group listing, holding only its id, path and title plus
 * links. fromProjectRow builds it with null links, and closeAsVersion swaps in an empty LinkMap
 * that GetProjectGroupAssociationsEntity then fills per item.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.core.ProjectRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Project group association", description = "Project group association model")
@JsonTypeName("project-group-association")
@EntityVersion(1)
public class GetProjectGroupAssociationEntity extends AbstractEntity {
	private final String id;
	private final String path;
	private final String title;
	
	public GetProjectGroupAssociationEntity(
			@JsonProperty("id") String id,
			@JsonProperty("path") String path,
			@JsonProperty("title") String title,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.id = id;
		this.path = path;
		this.title = title;
		this.links = links;
	}
	
	public String getId() {
		return this.id;
	}
	
    /**
     * Serialized as the JSON id; returns null for a null id rather than throwing.
     */
    @ApiModelProperty(value = "Project Id", name = "id", required = true)
    @JsonProperty("id")
	public String getJsonSafeId() {
		return (id == null ? null : id.toString());
	}
	
	public String getPath() {
		return this.path;
	}
	
	public String getTitle() {
		return this.title;
	}

	/**
	 * Accepts only version 1, otherwise throws IllegalArgumentException. Non-empty links are kept;
	 * otherwise the copy gets a new empty LinkMap that callers can add to.
	 */
	public GetProjectGroupAssociationEntity closeAsVersion(int version) {
		if (version == 1) {

			return new GetProjectGroupAssociationEntity(
					getId(),
					getPath(),
					getTitle(),
					links != null && !links.isEmpty() ? links : new LinkMap()
			);
		}
		throw new IllegalArgumentException();
	}

	/**
	 * The row id must be non-null or a NullPointerException follows; the path comes from the row's
	 * project path string.
	 */
	public static GetProjectGroupAssociationEntity fromProjectRow(ProjectRow row,
			int resourceVersion) {
		GetProjectGroupAssociationEntity result = new GetProjectGroupAssociationEntity(
				row.getId().getGuid(),
				row.getProjectPathString(),
				row.getTitle(),
				// links are added at collection level
				null
		);
		return result.closeAsVersion(resourceVersion);
	}
}
