/*
 * One maturity choice: the label is the localized display text, and the value is the raw field
 * value that the label shows.
 */
package com.galroto.ctf.saturn.client.apps.frs;

public class GetMaturityListResponseList {

	private String mMaturityLabel;
	private String mMaturityValue;

	public String getMaturityLabel() {
		return mMaturityLabel;
	}

	public void setMaturityLabel(String maturityLabel) {
		this.mMaturityLabel = maturityLabel;
	}

	public String getMaturityValue() {
		return mMaturityValue;
	}

	public void setMaturityValue(String maturityValue) {
		this.mMaturityValue = maturityValue;
	}
}
