/*
 * Result of GetProjectDetail: a response type for success, missing project or denied view, plus
 * the project detail, set only on success.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

/**
 * The response, containing the GetProjectDetail.
 * 
 */
public class GetProjectDetailResponse {

    private ProjectDetail mProjectDetail;

    /**
     * Check this first; the detail is non-null only when it is Success.
     */
    private ReportsResponseType mResponseType;

    public ProjectDetail getProjectDetail() {
        return mProjectDetail;
    }

    public void setProjectDetail(ProjectDetail projectDetail) {
        mProjectDetail = projectDetail;
    }

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }
}
