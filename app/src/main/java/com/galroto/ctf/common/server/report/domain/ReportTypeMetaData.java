package com.galroto.ctf.common.server.report.domain;

/**
 * The metadata of a report type within a report category: the configuration of its form and
 * chart, and how long its cached results stay valid.
 */
public interface ReportTypeMetaData {

    int getSurrogateId();

    /**
     * @return the id of the report type
     */
    String getType();

    /**
     * @return the id of the report category
     */
    String getCategory();

    ReportType getReportType();

    ReportCategory getReportCategory();

    /**
     * @return the configuration of the report's form, as JSON
     */
    String getFormConfig();

    void setFormConfig(String formConfig);

    /**
     * @return the configuration of the report's chart, as JSON
     */
    String getChartConfig();

    void setChartConfig(String chartConfig);

    /**
     * @return how long cached results stay valid, null for no limit
     */
    Integer getTimeToLive();

    void setTimeToLive(Integer timeToLive);

    boolean getIsDeleted();
}
