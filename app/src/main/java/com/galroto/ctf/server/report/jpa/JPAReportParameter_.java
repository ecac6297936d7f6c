/*
 * Typed JPAReportParameter attribute handles, set by the JPA provider at startup and null until
 * then, for use in Criteria queries.
 */
package com.galroto.ctf.server.report.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Matamodel for JPAReportParameter.
 *
 *
 */
@StaticMetamodel(JPAReportParameter.class)
public abstract class JPAReportParameter_ {
    public static volatile SingularAttribute<JPAReportParameter, Integer> surrogateId;
    /**
     * Many-to-one link joined on the report_id column.
     */
    public static volatile SingularAttribute<JPAReportParameter, JPAReport> report;
    public static volatile SingularAttribute<JPAReportParameter, String> parameterName;
    public static volatile SingularAttribute<JPAReportParameter, byte[]> parameterValue;
}
