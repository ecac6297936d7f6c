package com.galroto.ctf.saturn.client.apps.statistics;

/**
 * The commands set only the response type and, for the form command, the criteria JSON. Chart
 * config and title are left to the handler.
 */
public class GetStatisticsResponse {
	private StatisticsResponseType mResponseType;
	private String mChartConfig;
	private String mFormCriteria;
	private String mTitle;
	
	/**
	 * @return the responseType
	 */
	public StatisticsResponseType getResponseType() {
		return mResponseType;
	}
	/**
	 * @param responseType the responseType to set
	 */
	public void setResponseType(StatisticsResponseType responseType) {
		this.mResponseType = responseType;
	}
	/**
	 * @return the chartConfig
	 */
	public String getChartConfig() {
		return mChartConfig;
	}
	/**
	 * @param chartConfig the chartConfig to set
	 */
	public void setChartConfig(String chartConfig) {
		this.mChartConfig = chartConfig;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return mTitle;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}
	public String getFormCriteria() {
		return mFormCriteria;
	}
	public void setFormCriteria(String formCriteria) {
		this.mFormCriteria = formCriteria;
	}
	
}
