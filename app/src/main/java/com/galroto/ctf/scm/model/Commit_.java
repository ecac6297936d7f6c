/*
 * JPA static metamodel for Commit, giving criteria queries typed handles to its id and
 * commitMessage attributes.
 */
package com.galroto.ctf.scm.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Commit.class)
public abstract class Commit_ {

	public static volatile SingularAttribute<Commit, String> commitMessage;
	public static volatile SingularAttribute<Commit, String> id;
}
