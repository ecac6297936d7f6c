/*
 * Static JPA metamodel for RegistryKey: the persistence provider fills each static attribute at
 * startup, so criteria queries can refer to path, parent, id and the two collections with checked
 * types instead of field-name strings.
 */
package com.galroto.ctf.registry.model;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metadata model class for RegistryKey entity.
 *
 */
@StaticMetamodel(RegistryKey.class)
public abstract class RegistryKey_ {
	public static volatile SingularAttribute<RegistryKey, String> path;
	
	public static volatile CollectionAttribute<RegistryKey, RegistryValue> registryValues;
	
	public static volatile SingularAttribute<RegistryKey, RegistryKey> parentKey;
	
	public static volatile SingularAttribute<RegistryKey, String> id;
	
	public static volatile CollectionAttribute<RegistryKey, RegistryKey> childKeys;
}
