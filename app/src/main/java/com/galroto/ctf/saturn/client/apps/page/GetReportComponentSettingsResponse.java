package com.galroto.ctf.saturn.client.apps.page;

import java.util.Map;

/** The GetReportComponentSettingsResponse class holds all of the response data
that will be returned to the client
*/
 public class GetReportComponentSettingsResponse
 {
    private Map<String, String> mSettings;
    private ReportsComponentResponseType mReportsComponentResponseType;

 	/**
	 * Returns a Map containing all properties used by this reports component.
 	 *
	 * @return Map containing all properties used by this reports component
	 */

    public Map<String, String> getSettings() {
        return mSettings;
    }

	/**
	 * Sets a Map containing all properties used by this reports component.
	 *
	 * @param pSettings Map containing all properties used by this reports component
	 */
    public void setSettings(Map<String, String> pSettings) {
        this.mSettings = pSettings;
    }

	/**
	 * Returns the object containing the response type information
	 *
	 * @return object containing the response type information to the client
	 */
     public ReportsComponentResponseType getReportsComponentResponseType()
 	{
 		return mReportsComponentResponseType;
 	}

	/**
	 * Sets the object containing the response type information
	 *
	 * @param pReportsComponentResponseType object containing the response type information to the client
	 */
 	public void setReportsComponentResponseType(ReportsComponentResponseType pReportsComponentResponseType)
 	{
 		mReportsComponentResponseType = pReportsComponentResponseType;
 	}

 }
