/*
 * Criteria-query metamodel for IAConfigSnippet; the provider assigns these static fields at
 * startup, so reading them before the persistence unit is built yields null.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IAConfigSnippet.class)
public abstract class IAConfigSnippet_ {

	public static volatile SingularAttribute<IAConfigSnippet, String> appName;
	public static volatile SingularAttribute<IAConfigSnippet, String> integratedAppId;
	public static volatile SingularAttribute<IAConfigSnippet, String> action;
	public static volatile SingularAttribute<IAConfigSnippet, String> id;
	public static volatile SingularAttribute<IAConfigSnippet, String> paramId;
}
