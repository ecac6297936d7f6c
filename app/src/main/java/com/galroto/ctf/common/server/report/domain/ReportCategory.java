package com.galroto.ctf.common.server.report.domain;

/**
 * A category of report types.
 */
public interface ReportCategory {

    int getSurrogateId();

    String getId();

    String getTitle();

    String getDescription();
}
