/*
 * Result holder for the webhook fetch, pairing an outcome type with the raw JSON webhook array.
 * The command sets the array only together with Success, so every other outcome leaves it null.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import org.json.simple.JSONArray;

public class GetWebhooksFromOrchestrateResponse {
	
    private GetWebhooksFromOrchestrateResponseType responseType;
    private JSONArray webhooks;

    public void setResponseType(GetWebhooksFromOrchestrateResponseType responseType) {
        this.responseType = responseType;
    }
    
    public void setWebhooks(JSONArray webhooks) {
        this.webhooks = webhooks;
    }
    
    public GetWebhooksFromOrchestrateResponseType getResponseType() {
        return responseType;
    }
    
    public JSONArray getWebhooks() {
        return webhooks;
    }
}
