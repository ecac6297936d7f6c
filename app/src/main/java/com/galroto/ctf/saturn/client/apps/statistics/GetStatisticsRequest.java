package com.galroto.ctf.saturn.client.apps.statistics;

import java.util.Map;

/**
 * The object type selects the handler. An empty project path means no project. The commands here
 * never read the parameter map; it travels to the handler inside the request.
 */
public class GetStatisticsRequest {
	private String mProjectPath;
	private String mObjectType;
	private Map mStatParameters;
	
	/**
	 * @return the projectPath
	 */
	public String getProjectPath() {
		return mProjectPath;
	}
	/**
	 * @param projectPath the projectPath to set
	 */
	public void setProjectPath(String projectPath) {
		this.mProjectPath = projectPath;
	}
	/**
	 * @return the objectType
	 */
	public String getObjectType() {
		return mObjectType;
	}
	/**
	 * @param objectType the objectType to set
	 */
	public void setObjectType(String objectType) {
		this.mObjectType = objectType;
	}
	/**
	 * @return the statParameters
	 */
	public Map getStatParameters() {
		return mStatParameters;
	}
	/**
	 * @param statParameters the statParameters to set
	 */
	public void setStatParameters(Map statParameters) {
		this.mStatParameters = statParameters;
	}
}
