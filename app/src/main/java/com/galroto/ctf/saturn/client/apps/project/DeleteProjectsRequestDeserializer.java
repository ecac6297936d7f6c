/*
 * Builds a DeleteProjectsRequest from JSON by reading a list of strings from the parser and
 * storing it as the project ids.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.saturn.client.apps.common.JacksonExtractors;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class DeleteProjectsRequestDeserializer extends JsonDeserializer<DeleteProjectsRequest> {

	@Override
	public DeleteProjectsRequest deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {

		DeleteProjectsRequest result = new DeleteProjectsRequest();
		// The ids are the only thing read; no other field of the request is set.
		result.setProjects(JacksonExtractors.extractStringList(jp));
		return result;
	}

}
