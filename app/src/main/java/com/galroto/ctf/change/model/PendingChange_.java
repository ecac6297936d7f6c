/*
 * JPA static metamodel for PendingChange. changeTransaction is a singular attribute because the
 * link is many-to-one.
 */
package com.galroto.ctf.change.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PendingChange.class)
public abstract class PendingChange_ {

	public static volatile SingularAttribute<PendingChange, String> propertyName;
	public static volatile SingularAttribute<PendingChange, ChangeTransaction> changeTransaction;
	public static volatile SingularAttribute<PendingChange, byte[]> propertyValue;
	public static volatile SingularAttribute<PendingChange, String> id;

}
