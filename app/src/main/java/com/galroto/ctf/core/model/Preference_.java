/*
 * Static JPA metamodel for Preference used by Criteria queries; associatedUser and
 * associatedFolder are plain Strings, so the '---' placeholder the entity's named queries use is
 * compared as an ordinary value.
 */
package com.galroto.ctf.core.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA type metamodel base class for {@link com.galroto.ctf.core.model.Preference}
 */
@StaticMetamodel(Preference.class)
public abstract class Preference_ {

	public static volatile SingularAttribute<Preference, String> associatedFolder;
	public static volatile SingularAttribute<Preference, byte[]> preferenceValue;
	public static volatile SingularAttribute<Preference, String> preferenceName;
	public static volatile SingularAttribute<Preference, String> id;
	public static volatile SingularAttribute<Preference, String> associatedUser;
	public static volatile SingularAttribute<Preference, String> objectType;

}
