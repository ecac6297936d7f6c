/*
 * Typed JPAReportTypeMetaData attribute handles the JPA provider fills in, so Criteria queries can
 * filter and join report type metadata without string names.
 */
package com.galroto.ctf.server.report.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Matamodel for JPAReportTypeMetaData.
 *
 *
 */
@StaticMetamodel(JPAReportTypeMetaData.class)
public abstract class JPAReportTypeMetaData_ {
    /**
     * Read-only join through the type column; as with reportCategory, writes go through the type
     * and category strings instead.
     */
    public static volatile SingularAttribute<JPAReportTypeMetaData, JPAReportType> reportType;
    public static volatile SingularAttribute<JPAReportTypeMetaData, Integer> timeToLive;
    public static volatile SingularAttribute<JPAReportTypeMetaData, String> chartConfig;
    public static volatile SingularAttribute<JPAReportTypeMetaData, Integer> surrogateId;
    /**
     * The entity's named queries return only rows where this is false.
     */
    public static volatile SingularAttribute<JPAReportTypeMetaData, Boolean> isDeleted;
    public static volatile SingularAttribute<JPAReportTypeMetaData, String> formConfig;
    public static volatile SingularAttribute<JPAReportTypeMetaData, JPAReportCategory> reportCategory;
    public static volatile SingularAttribute<JPAReportTypeMetaData, String> type;
    public static volatile SingularAttribute<JPAReportTypeMetaData, String> category;
}
