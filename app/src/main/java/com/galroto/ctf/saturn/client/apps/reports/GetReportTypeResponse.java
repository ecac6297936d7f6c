/*
 * Carries a set of SimpleReportType values with a status.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.Set;

public class GetReportTypeResponse {
    
    private ReportsResponseType mResponseType;
    
    /**
     * Being a Set, entries that SimpleReportType's equality treats as the same appear once.
     */
    private Set<SimpleReportType> mReportType;
        
    public ReportsResponseType getResponseType() {
        return mResponseType;
    }
    
    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }

    public void setReportType(Set<SimpleReportType> reportType)
    {
        mReportType = reportType;
	}
    
    public Set<SimpleReportType> getReportType()
    {
    	return mReportType;
	}

}
