/*
 * Extends the paged artifact list response with an optional map from object id to a small info
 * record about each referenced object. TfObjectInfo is itself a HashMap, so Jackson writes its
 * entries as a plain JSON object, and its setters drop a key rather than store an empty value.
 * setReferenceInfo creates the map on first use and removes entries given empty info. Until then
 * getReferences returns null, and NON_EMPTY inclusion leaves a null or empty map out of the JSON.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.HashMap;

@ApiModel(value = "Artifacts", description = "Collection of artifacts")
@EntityVersion(1)
public class FilterArtifactsResponseEntity extends GetSimpleArtifactsEntity {

	/**
	 * The getters are marked JsonIgnore so that only the map entries, "title" and "path", describe
	 * the object.
	 */
	public static class TfObjectInfo extends HashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		public static TfObjectInfo create(String title, String path) {
			TfObjectInfo objectInfo = new TfObjectInfo();
			objectInfo.setTitle(title);
			objectInfo.setPath(path);
			return objectInfo;
		}

		private TfObjectInfo() {
		}

		@JsonIgnore
		public String getTitle() {
			if (this.containsKey("title")) {
				return (String)this.get("title");
			} else {
				return null;
			}
		}

		public void setTitle(String title) {
			// An empty title removes the key, so setTitle("A") followed by setTitle("") leaves no
			// "title" entry.
			if (StringUtil.isEmpty(title)) {
				this.remove("title");
			} else {
				this.put("title", title);
			}
		}

		@JsonIgnore
		public String getPath() {
			if (this.containsKey("path")) {
				return (String)this.get("path");
			} else {
				return null;
			}
		}

		public void setPath(String path) {
			if (StringUtil.isEmpty(path)) {
				this.remove("path");
			} else {
				this.put("path", path);
			}
		}
	}
	
	private HashMap<String, TfObjectInfo> references;
	
	public FilterArtifactsResponseEntity(Collection<GetSimpleArtifactEntity> artifacts, 
			int offset,
			int pageSize,
			int total) {
		super(artifacts, offset, pageSize, total);
	}
	
	@ApiModelProperty(value = "Contains info about the referenced TF objects")
	@JsonProperty("references")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public HashMap<String, TfObjectInfo> getReferences() {
		return references;
	}
	
	public void setReferenceInfo(String objectId, TfObjectInfo objectInfo) {
		// Null or empty info clears any entry already held for objectId instead of storing it.
		if (objectInfo == null || objectInfo.isEmpty()) {
			if (references != null) {
				references.remove(objectId);
			}
			return;
		}
		if (references == null) {
			references = new HashMap<String, FilterArtifactsResponseEntity.TfObjectInfo>();
		}
		references.put(objectId, objectInfo);
	}
}
