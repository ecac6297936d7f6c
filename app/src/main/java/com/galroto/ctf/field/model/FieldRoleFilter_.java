/*
 * Static metamodel for FieldRoleFilter, listing the three properties as typed Criteria query
 * attributes.
 */
package com.galroto.ctf.field.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FieldRoleFilter.class)
public abstract class FieldRoleFilter_ {
    /**
     * Uses Integer because metamodel type arguments cannot be primitives; the entity's property is
     * an int.
     */
    public static volatile SingularAttribute<FieldRoleFilter, Integer> surrogateId;
    public static volatile SingularAttribute<FieldRoleFilter, String> roleId;
    public static volatile SingularAttribute<FieldRoleFilter, String> fieldId;
}
