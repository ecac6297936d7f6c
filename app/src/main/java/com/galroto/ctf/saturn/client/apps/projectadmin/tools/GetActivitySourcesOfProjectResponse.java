/*
 * Result of the activity-sources lookup: a status and, after a successful lookup, the filtered and
 * reformatted sources.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import org.json.simple.JSONArray;

public class GetActivitySourcesOfProjectResponse {
   	private GetActivitySourcesOfProjectResponseType mResponseType;
   	/**
   	 * Stays null unless the lookup succeeds; after a success it holds a list that may be empty.
   	 */
   	private JSONArray mSources;

   	public GetActivitySourcesOfProjectResponseType getResponseType() {
		return mResponseType;
	}

	public void setResponseType(GetActivitySourcesOfProjectResponseType responseType) {
		this.mResponseType = responseType;
	}
    	    	
   	public JSONArray getSources(){
   		return mSources;
   	}
   	
   	public void setSources(JSONArray sources){
   		this.mSources = sources;
   	}
   	

}
