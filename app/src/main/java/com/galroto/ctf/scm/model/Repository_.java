/*
 * JPA static metamodel for Repository: string handles for id, systemId and repositoryPath, and
 * Boolean handles for the three flags stored as primitive booleans.
 */
package com.galroto.ctf.scm.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Repository.class)
public abstract class Repository_ {

	public static volatile SingularAttribute<Repository, String> systemId;
	public static volatile SingularAttribute<Repository, String> repositoryPath;
	public static volatile SingularAttribute<Repository, Boolean> idRequiredOnCommit;
	public static volatile SingularAttribute<Repository, String> id;
	public static volatile SingularAttribute<Repository, Boolean> hideMonitoringDetails;
	public static volatile SingularAttribute<Repository, Boolean> searchEnabled;
}
