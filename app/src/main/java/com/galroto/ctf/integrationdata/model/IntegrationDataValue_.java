/*
 * JPA static metamodel for IntegrationDataValue, exposing each persistent attribute as a typed
 * handle for criteria queries; the persistence provider fills in these static fields when it
 * starts.
 */
package com.galroto.ctf.integrationdata.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IntegrationDataValue.class)
public abstract class IntegrationDataValue_ {

	/**
	 * Typed as the owning namespace entity, not as the namespace id string.
	 */
	public static volatile SingularAttribute<IntegrationDataValue, IntegrationDataNamespace> integrationDataNamespace;
	public static volatile SingularAttribute<IntegrationDataValue, String> name;
	public static volatile SingularAttribute<IntegrationDataValue, String> id;
	public static volatile SingularAttribute<IntegrationDataValue, String> value;
	public static volatile SingularAttribute<IntegrationDataValue, String> objectId;

}
