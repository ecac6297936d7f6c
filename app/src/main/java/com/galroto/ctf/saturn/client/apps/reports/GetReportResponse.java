/*
 * Pairs a single SimpleReport with a ReportsResponseType status, in the same response pattern the
 * other report commands use.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class GetReportResponse {
    
    private SimpleReport mReport;
    
    private ReportsResponseType mResponseType;

    public SimpleReport getReport() {
        return mReport;
    }

    public void setReport(SimpleReport report) {
        mReport = report;
    }
    
    public ReportsResponseType getResponseType() {
        return mResponseType;
    }
    
    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }
}
