/*
 * JPA static metamodel for FieldDefaultUser, giving typed attribute handles for Criteria queries;
 * the provider fills these fields at startup.
 */
package com.galroto.ctf.field.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FieldDefaultUser.class)
public abstract class FieldDefaultUser_ {

    public static volatile SingularAttribute<FieldDefaultUser, Field> field;
    public static volatile SingularAttribute<FieldDefaultUser, String> id;
    public static volatile SingularAttribute<FieldDefaultUser, String> user;
  
}
