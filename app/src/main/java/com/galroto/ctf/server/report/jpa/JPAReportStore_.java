/*
 * Typed JPAReportStore attribute handles the JPA provider fills in for Criteria queries.
 */
package com.galroto.ctf.server.report.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Matamodel for JPAReportStore.
 *
 *
 */
@StaticMetamodel(JPAReportStore.class)
public abstract class JPAReportStore_ {
    public static volatile SingularAttribute<JPAReportStore, Integer> surrogateId;
    /**
     * Named after the getLastRunTime getter, not the lastModifiedTime field; it maps to the
     * last_modified_time column.
     */
    public static volatile SingularAttribute<JPAReportStore, Date> lastRunTime;
    public static volatile SingularAttribute<JPAReportStore, Integer> reportId;
    public static volatile SingularAttribute<JPAReportStore, byte[]> data;
}
