/*
 * JPA static metamodel for AuthorizedKeys. The persistence provider fills these handles so
 * criteria queries can name its three string attributes.
 */
package com.galroto.ctf.scm.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AuthorizedKeys.class)
public abstract class AuthorizedKeys_ {

	public static volatile SingularAttribute<AuthorizedKeys, String> authorizedKeys;
	public static volatile SingularAttribute<AuthorizedKeys, String> id;
	public static volatile SingularAttribute<AuthorizedKeys, String> userName;

}
