package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.List;

/**
 * Result of GetProjectList. The detail list is set only when the response type is Success; for
 * permission denial and Error it stays null.
 */
public class GetProjectResponse {
    
    private List<ProjectDetail> mProjectDetailList;
    private ReportsResponseType mResponseType;
    

    /**
     * @return the mProjectDetailList
     */
    public List<ProjectDetail> getProjectDetailList() {
        return mProjectDetailList;
    }

    /**
     * @param mProjectDetailList the mProjectDetailList to set
     */
    public void setProjectDetailList(List<ProjectDetail> mProjectDetailList) {
        this.mProjectDetailList = mProjectDetailList;
    }

    /**
     * @return the mResponseType
     */
    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    /**
     * @param responseType the mResponseType to set
     */
    public void setResponseType(ReportsResponseType responseType) {
        this.mResponseType = responseType;
    }
    
    
}
