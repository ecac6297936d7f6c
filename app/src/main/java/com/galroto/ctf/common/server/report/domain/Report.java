package com.galroto.ctf.common.server.report.domain;

import java.util.Date;
import java.util.Set;

/**
 * A saved report: its type and category, the project it belongs to, who may see it and the
 * parameter values it runs with.
 */
public interface Report {

    /**
     * @return the numeric key of the report
     */
    int getSurrogateId();

    /**
     * @return the string id of the report
     */
    String getId();

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    /**
     * @return the id of the report type
     */
    String getType();

    /**
     * @return the id of the report category
     */
    String getCategory();

    /**
     * @return the id of the project the report belongs to
     */
    String getProjectId();

    /**
     * @return who may see the report, e.g. private or public
     */
    String getAccessLevel();

    void setAccessLevel(String accessLevel);

    /**
     * @return the metadata of the report's type and category
     */
    ReportTypeMetaData getReportTypeMetaData();

    /**
     * @return the parameter values the report runs with
     */
    <T extends ReportParameter> Set<T> getParameters();

    /**
     * @return the surrogate id of the user who created the report
     */
    int getCreatedById();

    /**
     * @param lastModifiedById the surrogate id of the user who changed the report last
     */
    void setLastModifiedById(int lastModifiedById);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    void setIsDeleted(boolean isDeleted);

    int getVersion();
}
