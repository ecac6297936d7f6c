/*
 * JPA static metamodel for the ObjectType entity: the persistence provider fills these attributes,
 * and criteria queries use them to name its four string fields with type checking.
 */
package com.galroto.ctf.applicationregistry.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel( ObjectType.class )
public abstract class ObjectType_ {

    public static volatile SingularAttribute<ObjectType, String> application;
    public static volatile SingularAttribute<ObjectType, String> prefix;
    public static volatile SingularAttribute<ObjectType, String> name;
    public static volatile SingularAttribute<ObjectType, String> id;

}
