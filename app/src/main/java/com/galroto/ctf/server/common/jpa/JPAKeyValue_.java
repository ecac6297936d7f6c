/*
 * Canonical JPA metamodel for JPAKeyValue: the provider fills these static attributes at startup
 * so Criteria queries can name properties by type, and they stay null until the persistence unit
 * is built.
 */
package com.galroto.ctf.server.common.jpa;

import com.galroto.ctf.common.server.types.ConfigType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAKeyValue.class)
public abstract class JPAKeyValue_ {
    public static volatile SingularAttribute<JPAKeyValue, String> configKey;
    public static volatile SingularAttribute<JPAKeyValue, Integer> displayOrder;
    public static volatile SingularAttribute<JPAKeyValue, String> configValue;
    public static volatile SingularAttribute<JPAKeyValue, ConfigType> configType;
}
