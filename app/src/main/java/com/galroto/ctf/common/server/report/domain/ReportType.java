package com.galroto.ctf.common.server.report.domain;

/**
 * A type of report, with the licences and features it needs.
 */
public interface ReportType {

    int getSurrogateId();

    String getId();

    String getTitle();

    String getDescription();

    String getImageUrl();

    /**
     * @return whether the report needs an ALM licence
     */
    Boolean isAlmRequired();

    /**
     * @return whether the report needs an SCM licence
     */
    Boolean isScmRequired();

    /**
     * @return whether the report needs a DevOps licence
     */
    Boolean isDevOpsRequired();

    /**
     * @return whether the report needs a collaboration licence
     */
    Boolean isCollabRequired();
}
