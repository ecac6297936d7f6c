/*
 * Metamodel handles for IAPrefixAssociation's three mapped fields, set by the persistence provider
 * at startup and used to build typed Criteria queries over prefix links.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IAPrefixAssociation.class)
public abstract class IAPrefixAssociation_ {

	public static volatile SingularAttribute<IAPrefixAssociation, String> linkedPluggableId;
	public static volatile SingularAttribute<IAPrefixAssociation, String> prefix;
	public static volatile SingularAttribute<IAPrefixAssociation, String> id;

}
