package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import org.json.simple.JSONArray;

/**
 * tools is set only together with Success. The response type stays null when the reply had no
 * tools key.
 */
public class GetToolsFromOrchestrateResponse {

    /**
     * @param responseType the responseType to set
     */
    public void setResponseType(GetToolsFromOrchestrateType responseType) {
        this.responseType = responseType;
    }

    /**
     * @param tools set orchestrate projects tools 
     */
    public void setTools(JSONArray tools) {
        this.tools = tools;
    }
    
    /**
     * @return the responseType
     */
    public GetToolsFromOrchestrateType getResponseType() {
        return responseType;
    }
    
    /**
     * @return the tools
     */
    public JSONArray getTools() {
        return tools;
    }
    
    private GetToolsFromOrchestrateType responseType;
    private JSONArray tools;

}
