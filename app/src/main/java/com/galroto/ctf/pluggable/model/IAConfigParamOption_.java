/*
 * JPA static metamodel for IAConfigParamOption: the persistence provider fills these static string
 * attributes at startup, so typed Criteria queries can name entity fields without strings.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(IAConfigParamOption.class)
public abstract class IAConfigParamOption_ {

	public static volatile SingularAttribute<IAConfigParamOption, String> name;
	public static volatile SingularAttribute<IAConfigParamOption, String> id;
	public static volatile SingularAttribute<IAConfigParamOption, String> paramId;
	public static volatile SingularAttribute<IAConfigParamOption, String> value;

}
