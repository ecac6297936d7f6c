/*
 * JPA metamodel for IARecentAccessObj, exposing its id and title attributes for typed Criteria
 * queries once the provider populates them.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IARecentAccessObj.class)
public abstract class IARecentAccessObj_ {

	public static volatile SingularAttribute<IARecentAccessObj, String> id;
	public static volatile SingularAttribute<IARecentAccessObj, String> title;

}
