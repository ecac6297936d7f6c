/*
 * Typed JPA metamodel for IAConfigParam, filled in by the persistence provider when the
 * persistence unit starts, so Criteria queries can refer to each mapped attribute instead of
 * spelling field names as strings.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IAConfigParam.class)
public abstract class IAConfigParam_ {

	public static volatile SingularAttribute<IAConfigParam, String> paramType;
	public static volatile SingularAttribute<IAConfigParam, String> displayType;
	public static volatile SingularAttribute<IAConfigParam, String> defaultValue;
	/**
	 * Boolean, not boolean, because generic type arguments must be reference types.
	 */
	public static volatile SingularAttribute<IAConfigParam, Boolean> editable;
	public static volatile SingularAttribute<IAConfigParam, String> valueType;
	public static volatile SingularAttribute<IAConfigParam, String> integratedAppId;
	public static volatile SingularAttribute<IAConfigParam, String> name;
	public static volatile SingularAttribute<IAConfigParam, String> description;
	public static volatile SingularAttribute<IAConfigParam, String> id;
	public static volatile SingularAttribute<IAConfigParam, String> title;
	/**
	 * Integer for the same reason; like every handle here it stays null until the provider has
	 * initialized the metamodel.
	 */
	public static volatile SingularAttribute<IAConfigParam, Integer> maxLength;

}
