/*
 * Typed attribute handles for IAMessageResource, assigned by the JPA provider once the persistence
 * unit starts and used to build Criteria queries over the entity's fields; until then every handle
 * is null.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IAMessageResource.class)
public abstract class IAMessageResource_ {

	public static volatile SingularAttribute<IAMessageResource, String> integratedAppId;
	public static volatile SingularAttribute<IAMessageResource, String> id;
	public static volatile SingularAttribute<IAMessageResource, String> locale;
	public static volatile SingularAttribute<IAMessageResource, String> value;
	public static volatile SingularAttribute<IAMessageResource, String> key;

}
