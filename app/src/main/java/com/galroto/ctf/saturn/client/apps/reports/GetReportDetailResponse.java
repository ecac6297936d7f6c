/*
 * Result of GetReportDetail: one page of reports, the match count and a status.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.List;

public class GetReportDetailResponse {

    /**
     * Empty list when nothing matched; null when permission was denied.
     */
    private List<SimpleReportDetail> mReports;
    
    /**
     * Number of matches before paging, which can exceed the page size.
     */
    private int mCount;
    
    private ReportsResponseType mResponseType;

    public List<SimpleReportDetail> getReports() {
        return mReports;
    }
    
    public void setReports(List<SimpleReportDetail> reports) {
        mReports = reports;
    }
    
    public void setCount(int count){
        this.mCount = count;
    }
    
    public int getCount() {
    	return mCount;
    }

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }
    
}
