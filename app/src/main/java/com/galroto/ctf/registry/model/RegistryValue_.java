/*
 * Static JPA metamodel for RegistryValue, filled by the persistence provider, giving criteria
 * queries typed handles for a value's owning key, its name, its id and its stored string.
 */
package com.galroto.ctf.registry.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodel class for the RegistryValue entity.
 *
 */
@StaticMetamodel(RegistryValue.class)
public abstract class RegistryValue_ {
	public static volatile SingularAttribute<RegistryValue, RegistryKey> registryKey;
	
	public static volatile SingularAttribute<RegistryValue, String> name;
	
	public static volatile SingularAttribute<RegistryValue, String> id;
	
	public static volatile SingularAttribute<RegistryValue, String> value;
}
