/*
 * Typed JPA metamodel for FrsStatistic, filled by the persistence provider at startup; each field
 * stays null until then.
 */
package com.galroto.ctf.statistic.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FrsStatistic.class)
public abstract class FrsStatistic_ {

	public static volatile SingularAttribute<FrsStatistic, Date> statDate;
	public static volatile SingularAttribute<FrsStatistic, Integer> edited;
	public static volatile SingularAttribute<FrsStatistic, Integer> created;
	public static volatile SingularAttribute<FrsStatistic, String> context;
	public static volatile SingularAttribute<FrsStatistic, String> id;
	public static volatile SingularAttribute<FrsStatistic, Integer> downloaded;

}
