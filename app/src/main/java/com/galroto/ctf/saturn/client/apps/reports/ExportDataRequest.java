/*
 * Input for ExportData: which saved report to export, the output format, the project, the columns
 * to include and an export id.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import java.util.List;

public class ExportDataRequest {
    /**
     * Must be greater than 0; a primitive int, so it reads 0 when never set.
     */
    private int mReportSurrogateId;
    private String mExportType;
    private String mEncoding;
    private String mProjectPath;
    /**
     * Must be non-null and non-empty for the request to pass validation.
     */
    private List<String> mColumns;
    /**
     * Used only by tracker exports, for parameter conversion and the column lookup. Validation
     * does not check it.
     */
    private String mExportId;

    public int getReportSurrogateId() {
        return mReportSurrogateId;
    }

    public void setReportSurrogateId(int reportSurrogateId) {
        this.mReportSurrogateId = reportSurrogateId;
    }

    public String getExportType() {
        return mExportType;
    }

    public void setExportType(String exportType) {
        this.mExportType = exportType;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public void setEncoding(String encoding) {
        this.mEncoding = encoding;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }

    public List<String> getColumns() {
        return mColumns;
    }

    public void setColumns(List<String> columns) {
        this.mColumns = columns;
    }

    public String getExportId() {
        return mExportId;
    }

    public void setExportId(String exportId) {
        this.mExportId = exportId;
    }
}
