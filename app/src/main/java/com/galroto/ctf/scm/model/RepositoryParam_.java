/*
 * JPA static metamodel for RepositoryParam, giving criteria queries typed string handles to its
 * id, repositoryId, key and value attributes.
 */
package com.galroto.ctf.scm.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RepositoryParam.class)
public abstract class RepositoryParam_ {

	public static volatile SingularAttribute<RepositoryParam, String> repositoryId;
	public static volatile SingularAttribute<RepositoryParam, String> id;
	public static volatile SingularAttribute<RepositoryParam, String> value;
	public static volatile SingularAttribute<RepositoryParam, String> key;

}
