/*
 * Request for the export fields command. It identifies the report by surrogate id, gives the
 * project path used for the first view permission check, and carries an export id that is passed
 * on to the tracker column lookup.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class GetExportFieldsRequest {

    private int mReportSurrogateId;
    private String mProjectPath;
    private String mExportId;

    public int getReportSurrogateId() {
        return mReportSurrogateId;
    }

    public void setReportSurrogateId(int reportSurrogateId) {
        this.mReportSurrogateId = reportSurrogateId;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath= projectPath;
    }

    public String getExportId() {
        return mExportId;
    }

    public void setExportId(String exportId) {
        mExportId = exportId;
    }
}
