package com.galroto.ctf.saturn.client.apps.page;

/**
 * The GetReportComponentSettingsRequest class holds all of the data that will be received from the client
 */
public class GetReportComponentSettingsRequest
{
    private String mProjectPath;
    private String mPageId;
    private String mComponentId;

	/**
	 * Returns the project path for this reports component
	 *
	 * @return project path for this reports component
	 */
	public String getProjectPath()
	{
		return mProjectPath;
	}

	/**
	 * Sets the project path for this reports component.
	 *
	 * @param pProjectPath project path for this reports component
	 */
	public void setProjectPath(String pProjectPath)
	{
		mProjectPath = pProjectPath;
	}

	/**
	 * Returns the PageId for this reports component.
	 *
	 * @return PageId for this reports component
	 */
    public String getPageId() {
        return mPageId;
    }

	/**
	 * Sets the PageId for this reports component.
	 *
	 * @param pPageId PageId for this reports component
	 */
    public void setPageId(String pPageId) {
        mPageId = pPageId;
    }

	/**
	 * Returns the component id for this reports component.
	 *
	 * @return component id for this reports component
	 */
    public String getComponentId() {
        return mComponentId;
    }

	/**
	 * Sets the component id for this reports component.
	 *
	 * @param pComponentId component id for this reports component
	 */
    public void setComponentId(String pComponentId) {
        mComponentId = pComponentId;
    }
}
