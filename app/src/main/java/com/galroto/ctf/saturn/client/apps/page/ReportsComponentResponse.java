package com.galroto.ctf.saturn.client.apps.page;

/**
 * The ReportsComponentResponse class holds all of the response data that will be returned to the client
 */
public class ReportsComponentResponse
{
	private ReportsComponentResponseType mReportsComponentResponseType;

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
