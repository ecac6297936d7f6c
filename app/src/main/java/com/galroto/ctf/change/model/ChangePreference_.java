/*
 * JPA static metamodel for ChangePreference. The persistence provider fills each volatile static
 * attribute at startup, so criteria queries can name the entity's five string attributes with type
 * checking.
 */
package com.galroto.ctf.change.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChangePreference.class)
public abstract class ChangePreference_ {

	public static volatile SingularAttribute<ChangePreference, String> preferenceValue;
	public static volatile SingularAttribute<ChangePreference, String> preferenceName;
	public static volatile SingularAttribute<ChangePreference, String> context;
	public static volatile SingularAttribute<ChangePreference, String> id;
	public static volatile SingularAttribute<ChangePreference, String> objectType;

}
