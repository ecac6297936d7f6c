/*
 * Static JPA metamodel for ToolMapping, giving Criteria queries typed references to its id and
 * toolId fields.
 */
package com.galroto.ctf.pluggable.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ToolMapping.class)
public abstract class ToolMapping_ {

	public static volatile SingularAttribute<ToolMapping, String> toolId;
	public static volatile SingularAttribute<ToolMapping, String> id;
}
