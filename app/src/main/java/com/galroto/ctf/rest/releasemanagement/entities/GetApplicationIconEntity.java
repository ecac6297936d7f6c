/*
 * Wraps metadata for a stored icon file as a REST entity that Jackson can write and read.
 * fromStoredFileDO fills the entity from a StoredFileDO, converting the file id to a string. It
 * supplies no links, unlike the other release management entities. closeAsVersion copies the
 * entity for wire version 1 and rejects any other version.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetApplicationIcon", description = "Model for showing applicationicon details")
@JsonTypeName("applicationIcon")
@EntityVersion(1)
public class GetApplicationIconEntity extends AbstractEntity {

	private final String fileId;
	private final String iconName;
	private final String mimeType;
	private final long iconSize;

	/**
	 * The MIME type travels under the hyphenated JSON name mime-type, both here and on its getter.
	 * The size is a primitive long, so a missing iconSize reads as 0.
	 */
	@JsonCreator
	public GetApplicationIconEntity(@JsonProperty("fileId") final String fileId, @JsonProperty("iconName") final String iconName,
			@JsonProperty("mime-type") final String mimeType, @JsonProperty("iconSize") final long iconSize,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.fileId = fileId;
		this.iconName = iconName;
		this.mimeType = mimeType;
		this.iconSize = iconSize;
	}

	@ApiModelProperty(value = "Icon id", required = true)
	@JsonProperty("fileId")
	public String getFileId() {
		return fileId;
	}

	@ApiModelProperty(value = "Icon name", required = true)
	@JsonProperty("iconName")
	public String getIconName() {
		return iconName;
	}
	
	@ApiModelProperty(value = "Icon type", required = true)
	@JsonProperty("mime-type")
	public String getMimeType() {
		return mimeType;
	}

	@ApiModelProperty(value = "Icon size", required = true)
	@JsonProperty("iconSize")
	public long getIconSize() {
		return iconSize;
	}


	/**
	 * Only version 1 is accepted, and any other value throws IllegalArgumentException. The copy
	 * takes its links from getLinks() instead of reading a field directly.
	 */
	public GetApplicationIconEntity closeAsVersion(int version) {
		if (version == 1) {
			return new GetApplicationIconEntity(getFileId(), getIconName(), getMimeType(),getIconSize(), getLinks());
		}
		throw new IllegalArgumentException();
	}

	/**
	 * The links argument is null, so the entity is built with no hypermedia links. The
	 * StoredFileDO's id must be non-null because toString is called on it.
	 */
	public static GetApplicationIconEntity fromStoredFileDO(StoredFileDO iconData) {
		return new GetApplicationIconEntity(iconData.getId().toString(), iconData.getFileName(), iconData.getMimeType(), iconData.getFileSize(),
				null);
	}

}
