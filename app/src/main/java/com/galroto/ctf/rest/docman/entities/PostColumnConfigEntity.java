/*
 * Holds a request to save a column preference: name, folder key, visible columns, sort column and
 * order, and whether it is the default. Unlike the patch form it has no key field. Values arrive
 * through the six-argument constructor or start empty through the no-argument one, and each getter
 * fixes its JSON name.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ColumnConfigSaveRequest", description = "Model to save  preferences")
@EntityVersion(1)
public class PostColumnConfigEntity  extends Entity {

	private String name;
	private String folderKey;
	private List<String> visibleColumns;
	/**
	 * Primitive, so an entity built by the no-argument constructor reads false rather than null.
	 */
	private boolean defaultPreference;
	private String sortColumn;
	private String sortOrder;

	public PostColumnConfigEntity() {
	}

	/**
	 * Stores the visibleColumns list by reference; the Swagger required=false flags document the
	 * fields as optional but check nothing.
	 */
	public PostColumnConfigEntity(String name, String folderKey,
			List<String> visibleColumns, boolean defaultPre, String sortCol, String sortOrder) {
		this.name = name;
		this.folderKey = folderKey;
		this.visibleColumns = visibleColumns;
		this.defaultPreference = defaultPre;
		this.sortColumn = sortCol;
		this.sortOrder = sortOrder;
	}


	@ApiModelProperty (required = false)
	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@ApiModelProperty (required = false)
	@JsonProperty("folderKey")
	public String getFolderKey() {
		return folderKey;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("visibleColumns")
	public List<String> getVisibleColumns() {
		return visibleColumns;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("defaultPreference")
	public boolean isDefaultPreference() {
		return defaultPreference;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("sortColumn")
	public String getSortColumn() {
		return sortColumn;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("sortOrder")
	public String getSortOrder() {
		return sortOrder;
	}
	
}
