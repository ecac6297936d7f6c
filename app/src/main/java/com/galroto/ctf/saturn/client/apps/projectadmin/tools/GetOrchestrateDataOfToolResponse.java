/*
 * Mutable response bean for orchestrate data about a tool: a status typed with
 * GetActivitySourcesOfProjectResponseType, a JSON array of sources, an enabled flag and three
 * strings. Setters assign their argument directly and getters return the field, so nothing is
 * validated or defaulted beyond Java's own defaults.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import org.json.simple.JSONArray;

public class GetOrchestrateDataOfToolResponse
{
	private GetActivitySourcesOfProjectResponseType mResponseType;
	
	/**
	 * Held by reference: setSources keeps the very array passed in, so later changes to that array
	 * show through getSources.
	 */
	private JSONArray mSources;
	
	/**
	 * Stays false until setOrcEnabled is called, so a response never filled in reads as not
	 * enabled.
	 */
	private boolean mOrcEnabled;
	
    private String mOrcToolId;

    private String mOrcToolName;

    private String mServiceName;

    public GetActivitySourcesOfProjectResponseType getResponseType()
    {
        return mResponseType;
    }

    public void setResponseType(GetActivitySourcesOfProjectResponseType responseType)
    {
        mResponseType = responseType;
    }

    public JSONArray getSources()
    {
        return mSources;
    }

    public void setSources(JSONArray sources)
    {
        mSources = sources;
    }

    public boolean isOrcEnabled()
    {
        return mOrcEnabled;
    }

    public void setOrcEnabled(boolean orcEnabled)
    {
        mOrcEnabled = orcEnabled;
    }

    public String getOrcToolId()
    {
        return mOrcToolId;
    }

    public void setOrcToolId(String orcToolId)
    {
        mOrcToolId = orcToolId;
    }

    /**
     * @return the mOrcToolName
     */
    public String getOrcToolName()
    {
        return mOrcToolName;
    }

    /**
     * @param mOrcToolName the mOrcToolName to set
     */
    public void setOrcToolName(String mOrcToolName)
    {
        this.mOrcToolName = mOrcToolName;
    }

    /**
     * @return the mServiceName
     */
    public String getServiceName()
    {
        return mServiceName;
    }

    /**
     * @param mServiceName the mServiceName to set
     */
    public void setServiceName(String mServiceName)
    {
        this.mServiceName = mServiceName;
    }

}
