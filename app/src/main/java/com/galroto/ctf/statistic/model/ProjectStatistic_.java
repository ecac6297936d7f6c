/*
 * Typed JPA metamodel for ProjectStatistic; the provider fills these static fields at startup, and
 * the Long and Boolean types follow the entity's field types.
 */
package com.galroto.ctf.statistic.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ProjectStatistic.class)
public abstract class ProjectStatistic_ {

	public static volatile SingularAttribute<ProjectStatistic, Long> accessCount;
	public static volatile SingularAttribute<ProjectStatistic, Date> statDate;
	public static volatile SingularAttribute<ProjectStatistic, String> project;
	public static volatile SingularAttribute<ProjectStatistic, String> id;
	public static volatile SingularAttribute<ProjectStatistic, Boolean> aggregated;
	public static volatile SingularAttribute<ProjectStatistic, Long> adminLoginCount;

}
