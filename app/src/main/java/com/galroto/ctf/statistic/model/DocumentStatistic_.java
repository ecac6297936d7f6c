/*
 * Typed JPA metamodel for DocumentStatistic; the provider fills these static fields at startup,
 * and they are null before that.
 */
package com.galroto.ctf.statistic.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentStatistic.class)
public abstract class DocumentStatistic_ {

	public static volatile SingularAttribute<DocumentStatistic, Date> statDate;
	public static volatile SingularAttribute<DocumentStatistic, Integer> edited;
	public static volatile SingularAttribute<DocumentStatistic, Integer> created;
	public static volatile SingularAttribute<DocumentStatistic, String> context;
	public static volatile SingularAttribute<DocumentStatistic, String> id;
	/**
	 * Integer-typed, mirroring the int downloaded field, so Criteria sums and comparisons work on
	 * numbers.
	 */
	public static volatile SingularAttribute<DocumentStatistic, Integer> downloaded;

}
