/*
 * Holds the single outcome code of a report update; it stays null until a step sets it.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class UpdateReportResponse {

	private UpdateReportResponseType mResponseType;

	public UpdateReportResponseType getResponseType() {
		return mResponseType;
	}

	public void setResponseType(final UpdateReportResponseType responseType) {
		mResponseType = responseType;
	}

}
