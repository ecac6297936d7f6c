/*
 * Result of a create-report call: an outcome type, plus identifiers that CreateReport fills only
 * when the create succeeds.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class CreateReportResponse {
	private CreateReportResponseType mResponseType;
	private String mReportId;
	/**
	 * A primitive int, so it reads 0 until CreateReport sets it after a successful create.
	 */
	private int mSurrogateId;
	private String mFormConfig;
	
	public String getReportId() {
        return mReportId;
    }
	
    public void setReportId(String reportId) {
        this.mReportId = reportId;
    }

    public int getSurrogateId() {
        return mSurrogateId;
    }

    public void setSurrogateId(int surrogateId) {
        this.mSurrogateId = surrogateId;
    }

	public CreateReportResponseType getResponseType() {
	    return mResponseType;
	}
	 
    public void setResponseType(CreateReportResponseType responseType) {
        this.mResponseType = responseType;
    }

    public String getFormConfig() {
        return mFormConfig;
    }

    public void setFormConfig(String formConfig) {
        this.mFormConfig = formConfig;
    }
}
