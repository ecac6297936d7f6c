/*
 * Response bean pairing a status with the deduplicated packet-map array; both fields stay null
 * until set, which happens when the API call returns null.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import org.json.simple.JSONArray;

public class GetOrchestrateWebhookFieldMappingsResponse {

	private GetToolsFromOrchestrateType responseType;

	private JSONArray fieldMappings;

	public void setResponseType(GetToolsFromOrchestrateType responseType) {
		this.responseType = responseType;
	}

	public void setFieldMappings(JSONArray fieldMappings) {
		this.fieldMappings = fieldMappings;
	}

	public GetToolsFromOrchestrateType getResponseType() {
		return responseType;
	}

	public JSONArray getFieldMappings() {
		return fieldMappings;
	}

}
