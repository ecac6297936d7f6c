/*
 * Response body that reports a bulk delete. It holds the set of ids that succeeded and a map of
 * failed ids, grouped as string sets under string keys. Both parts are stored as passed to the
 * creator and returned unchanged.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;

import java.util.Map;
import java.util.Set;

@ApiModel(value = "DeleteDocumentsResponse", description = "Model describes the document ids which are successful/failure of DELETE operation")
@EntityVersion(1)
public class DeleteDocumentsResponseEntity {
	private final Set<String> successIds;

	private final Map<String, Set<String>> failureMap;

	@JsonCreator
	public DeleteDocumentsResponseEntity(@JsonProperty("successIds") Set<String> successIds,
			@JsonProperty("failureMap") Map<String, Set<String>> failureMap) {

		this.successIds = successIds;
		this.failureMap = failureMap;

	}

	/**
	 * NON_NULL inclusion leaves successIds out of the JSON when the set is null instead of writing
	 * null. An empty set is still written.
	 */
	@JsonProperty("successIds")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public Set<String> getSuccessIds() {
		return successIds;
	}

	/**
	 * The same rule applies here: a null failureMap is left out of the output.
	 */
	@JsonProperty("failureMap")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public Map<String, Set<String>> getFailureMap() {
		return failureMap;
	}
}
