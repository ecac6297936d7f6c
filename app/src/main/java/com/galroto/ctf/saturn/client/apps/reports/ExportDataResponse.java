/*
 * Carries the result of a report data export back to the client. It holds the exported file's
 * name, a link to download it, and a ReportsResponseType that tells whether the export succeeded
 * or why it did not.
 */
package com.galroto.ctf.saturn.client.apps.reports;

public class ExportDataResponse {
    private String mFileName;
    private String mDownloadLink;
    private ReportsResponseType mResponseType;


    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getDownloadLink() {
        return mDownloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.mDownloadLink = downloadLink;
    }

    public ReportsResponseType getResponseType() {
        return mResponseType;
    }

    public void setResponseType(ReportsResponseType responseType) {
        this.mResponseType = responseType;
    }
}
