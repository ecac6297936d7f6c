/*
 * Typed attribute handles the JPA provider fills in for JPAReportCategory, letting Criteria
 * queries name its fields without strings.
 */
package com.galroto.ctf.server.report.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAReportCategory.class)
public abstract class JPAReportCategory_ {

    public static volatile SingularAttribute<JPAReportCategory, Integer> surrogateId;
    public static volatile SingularAttribute<JPAReportCategory, String> description;
    /**
     * Report type metadata joins its category column to this id.
     */
    public static volatile SingularAttribute<JPAReportCategory, String> id;
    public static volatile SingularAttribute<JPAReportCategory, String> title;

}
