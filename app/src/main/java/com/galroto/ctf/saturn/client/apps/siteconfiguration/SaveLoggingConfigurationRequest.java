package com.galroto.ctf.saturn.client.apps.siteconfiguration;

/**
 * Saving the logger configuration request parameters with priority level (DATA TRANSFER OBJECT). 
 */

public class SaveLoggingConfigurationRequest {
	
	/**
	 * Null or empty means the default category. The level is upper-cased before use, so its case
	 * does not matter.
	 */
	private String mLogCategory;
	private String mLogLevel;
	
	/**
	 * @return the logCategory
	 */
	public String getLogCategory() {
		return mLogCategory;
	}
	/**
	 * @param logCategory the logCategory to set
	 */
	public void setLogCategory(String logCategory) {
		this.mLogCategory = logCategory;
	}
	/**
	 * @return the logLevel
	 */
	public String getLogLevel() {
		return mLogLevel;
	}
	/**
	 * @param logLevel the logLevel to set
	 */
	public void setLogLevel(String logLevel) {
		this.mLogLevel = logLevel;
	}
}
