/*
 * Request body that carries a set of document ids to delete. Jackson builds it from a JSON object
 * with a documentIds key, and the one getter reads the set back.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "DeleteDocumentsEntity", description = "Model to take multiple document id")
@EntityVersion(1)
public class DeleteDocumentsEntity extends Entity {
	private final Set<String> documentIds;

	@JsonCreator
	public DeleteDocumentsEntity(@JsonProperty("documentIds") Set<String> documentIds) {

		// The set is kept exactly as given, so if documentIds is absent or null the getter returns
		// null.
		this.documentIds = documentIds;

	}

	@ApiModelProperty("Document IDs")
	@JsonProperty("documentIds")
	public Set<String> getDocumentIds() {
		return documentIds;
	}

}
