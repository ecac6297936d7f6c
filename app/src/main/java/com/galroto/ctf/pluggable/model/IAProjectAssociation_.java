/*
 * Typed metamodel for IAProjectAssociation, whose three static fields the JPA provider assigns at
 * startup; they follow field names such as projectId, not the getProject accessor.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IAProjectAssociation.class)
public abstract class IAProjectAssociation_ {

	public static volatile SingularAttribute<IAProjectAssociation, String> integratedApplicationId;
	public static volatile SingularAttribute<IAProjectAssociation, String> id;
	public static volatile SingularAttribute<IAProjectAssociation, String> projectId;

}
