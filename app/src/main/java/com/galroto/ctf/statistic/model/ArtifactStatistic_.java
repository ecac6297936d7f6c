package com.galroto.ctf.statistic.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel for ArtifactStatistic. The int counters show up as Integer because metamodel
 * attributes use boxed types.
 */
@StaticMetamodel(ArtifactStatistic.class)
public abstract class ArtifactStatistic_ {

	public static volatile SingularAttribute<ArtifactStatistic, Date> statDate;
	public static volatile SingularAttribute<ArtifactStatistic, Integer> edited;
	public static volatile SingularAttribute<ArtifactStatistic, Integer> created;
	public static volatile SingularAttribute<ArtifactStatistic, String> context;
	public static volatile SingularAttribute<ArtifactStatistic, Integer> closed;
	public static volatile SingularAttribute<ArtifactStatistic, Integer> opened;
	public static volatile SingularAttribute<ArtifactStatistic, String> id;

}
