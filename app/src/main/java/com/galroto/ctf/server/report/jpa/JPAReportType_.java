/*
 * Typed JPAReportType attribute handles the JPA provider fills in at startup, for Criteria queries
 * over report types.
 */
package com.galroto.ctf.server.report.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Matamodel for JPAReportType.
 *
 *
 */
@StaticMetamodel(JPAReportType.class)
public abstract class JPAReportType_ {
    public static volatile SingularAttribute<JPAReportType, Integer> surrogateId;
    /**
     * This and the other Required flags map nullable columns, so a query may find null as well as
     * true or false.
     */
    public static volatile SingularAttribute<JPAReportType, Boolean> almRequired;
    public static volatile SingularAttribute<JPAReportType, String> imageUrl;
    public static volatile SingularAttribute<JPAReportType, Boolean> devOpsRequired;
    public static volatile SingularAttribute<JPAReportType, String> description;
    public static volatile SingularAttribute<JPAReportType, Boolean> eventsRequired;
    /**
     * Business key, unique in report_type; report type metadata joins its type column to it.
     */
    public static volatile SingularAttribute<JPAReportType, String> id;
    public static volatile SingularAttribute<JPAReportType, String> title;
    public static volatile SingularAttribute<JPAReportType, Boolean> scmRequired;
    public static volatile SingularAttribute<JPAReportType, Boolean> datamartRequired;
    public static volatile SingularAttribute<JPAReportType, Boolean> collabRequired;

}
