/*
 * Typed JPAReport attribute handles the JPA provider fills in, used to build Criteria queries over
 * reports and their linked metadata and parameters.
 */
package com.galroto.ctf.server.report.jpa;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Matamodel for JPAReport.
 *
 *
 */
@StaticMetamodel(JPAReport.class)
public abstract class JPAReport_ {
    public static volatile SingularAttribute<JPAReport, Integer> surrogateId;
    public static volatile SingularAttribute<JPAReport, String> accessLevel;
    public static volatile SingularAttribute<JPAReport, String> description;
    public static volatile SingularAttribute<JPAReport, String> title;
    public static volatile SingularAttribute<JPAReport, String> type;
    public static volatile SingularAttribute<JPAReport, Integer> version;
    /**
     * Single-valued link to JPAReportTypeMetaData, which reaches JPAReportType and
     * JPAReportCategory through its reportType and reportCategory attributes.
     */
    public static volatile SingularAttribute<JPAReport, JPAReportTypeMetaData> reportTypeMetaData;
    public static volatile SingularAttribute<JPAReport, Date> dateCreated;
    public static volatile SingularAttribute<JPAReport, Date> dateLastModified;
    public static volatile SingularAttribute<JPAReport, Boolean> isDeleted;
    /**
     * This and createdById hold user ids as plain Integer values, not linked entities.
     */
    public static volatile SingularAttribute<JPAReport, Integer> lastModifiedById;
    public static volatile SingularAttribute<JPAReport, String> id;
    public static volatile SingularAttribute<JPAReport, String> category;
    public static volatile SingularAttribute<JPAReport, String> projectId;
    /**
     * Set-valued, so Criteria queries reach parameter rows through a join rather than a path; each
     * JPAReportParameter points back through its report attribute.
     */
    public static volatile SetAttribute<JPAReport, JPAReportParameter> parameters;
    public static volatile SingularAttribute<JPAReport, Integer> createdById;
}
