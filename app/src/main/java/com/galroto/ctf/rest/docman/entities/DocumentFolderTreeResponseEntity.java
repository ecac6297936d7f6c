/*
 * Response body for a document folder tree. It holds one root folder entity and an integer folder
 * count, both set once by the creator and only read afterwards.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "DocumentFolderTreeResponse", description = "Model to describe the document folder tree response")
@EntityVersion(1)
public class DocumentFolderTreeResponseEntity extends Entity {
	private GetDocumentFolderEntity rootFolder;
	private int folderCount;

	@JsonCreator
	public DocumentFolderTreeResponseEntity(@JsonProperty("rootFolder") GetDocumentFolderEntity rootFolder,
			@JsonProperty("folderCount") int folderCount) {
		this.rootFolder = rootFolder;
		this.folderCount = folderCount;
	}

	/**
	 * required = false only marks the property as optional in the generated API description.
	 * Nothing checks it at runtime.
	 */
	@ApiModelProperty(required = false)
	@JsonProperty("rootFolder")
	public GetDocumentFolderEntity getRootFolder() {
		return rootFolder;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("folderCount")
	public int getFolderCount() {
		return folderCount;
	}
}
