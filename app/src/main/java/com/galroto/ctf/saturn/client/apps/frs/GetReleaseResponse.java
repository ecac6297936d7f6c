package com.galroto.ctf.saturn.client.apps.frs;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.List;

/**
 * get Release Response from GetReleaseList
 * 
 */
public class GetReleaseResponse {

    /** Release detail list */
    private List<ReleaseDetail> mReleaseDetailList;

    /** Response type */
    private ReportsResponseType mResponseType;

    /** Get method for Release detail list */
    public List<ReleaseDetail> getReleaseDetailList() {
        // This is null when view permission is denied, because the early return skips setting it.
        return mReleaseDetailList;
    }

    /** Set method for Release detail list */
    public void setReleaseDetailList(List<ReleaseDetail> releaseDetailList) {
        mReleaseDetailList = releaseDetailList;
    }

    /** Get method for Response Type */
    public ReportsResponseType getResponseType() {
        // The value is Success or ReleaseViewPermissionDenied; a denial raised by the service
        // yields no response object at all.
        return mResponseType;
    }

    /** Set method for Response Type */
    public void setResponseType(ReportsResponseType responseType) {
        mResponseType = responseType;
    }
}
