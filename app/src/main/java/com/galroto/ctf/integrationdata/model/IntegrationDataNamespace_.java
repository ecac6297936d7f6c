/*
 * JPA static metamodel for IntegrationDataNamespace, giving typed handles to its name and id
 * string attributes for use in criteria queries.
 */
package com.galroto.ctf.integrationdata.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IntegrationDataNamespace.class)
public abstract class IntegrationDataNamespace_ {

	public static volatile SingularAttribute<IntegrationDataNamespace, String> name;
	public static volatile SingularAttribute<IntegrationDataNamespace, String> id;

}
