/*
 * Response for the report categories command: a response type and a set of categories reduced to
 * id and title. The set stays null when permission is refused.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.Set;

public class GetReportCategoryResponse {
    private ReportsResponseType mResponseType;
    private Set<SimpleReportCategory> mReportCategory;

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        this.mResponseType = responseType;
    }

    public void setReportCategory(Set<SimpleReportCategory> reportCategory) {
        mReportCategory = reportCategory;
    }

    public Set<SimpleReportCategory> getReportCategory() {
        return mReportCategory;
    }
}
