/*
 * Result of GetReportOfferings: a status and the categories, sorted with Miscellaneous last.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.List;

public class GetReportOfferingsResponse {
    
    private ReportsResponseType mResponseType;
    
    /**
     * Null when permission was denied.
     */
    private List<SimpleReportOfferings> mReportOfferings;
    
    public ReportsResponseType getResponseType() {
        return mResponseType;
    }
    
    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }

    public List<SimpleReportOfferings> getReportOfferings() {
        return mReportOfferings;
    }

    public void setReportOfferings(List<SimpleReportOfferings> reportOfferings) {
        mReportOfferings = reportOfferings;
    }
}
