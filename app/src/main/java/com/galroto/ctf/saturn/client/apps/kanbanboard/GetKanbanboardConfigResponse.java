package com.galroto.ctf.saturn.client.apps.kanbanboard;

public class GetKanbanboardConfigResponse extends KanbanboardConfigDetails
{
	/**
	 * Outcome of the fetch; execute sets it on every path that returns a response.
	 */
	private GetKanbanboardConfigResponseType mResponseType;

	/**
	 * @return the responseType
	 */
	public GetKanbanboardConfigResponseType getResponseType()
	{
		return mResponseType;
	}

	/**
	 * @param responseType the responseType to set
	 */
	public void setResponseType(GetKanbanboardConfigResponseType responseType)
	{
		mResponseType = responseType;
	}
	
	
}
