/*
 * Holds the JPA static metamodel for JPAApplPackageAttribute. The provider fills each static field
 * when the persistence unit starts, and Criteria API queries use them as typed references to the
 * entity's persistent properties. The fields are null before that. fieldName and fieldValue have
 * no entry because the entity marks them @Transient. A renamed or retyped getter needs the
 * matching field changed here.
 */
package com.galroto.ctf.server.application.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAApplPackageAttribute.class)
public abstract class JPAApplPackageAttribute_ {
    /**
     * Integer rather than int, because metamodel attributes use the wrapper type of primitive
     * properties.
     */
    public static volatile SingularAttribute<JPAApplPackageAttribute, Integer> surrogateId;
    public static volatile SingularAttribute<JPAApplPackageAttribute, Date> dateCreated;
    public static volatile SingularAttribute<JPAApplPackageAttribute, Date> dateLastModified;
    public static volatile SingularAttribute<JPAApplPackageAttribute, Boolean> isDeleted;
    public static volatile SingularAttribute<JPAApplPackageAttribute, String> applPackageId;
    public static volatile SingularAttribute<JPAApplPackageAttribute, String> lastModifiedById;
    public static volatile SingularAttribute<JPAApplPackageAttribute, String> id;
    public static volatile SingularAttribute<JPAApplPackageAttribute, String> attrValue;
    public static volatile SingularAttribute<JPAApplPackageAttribute, Integer> version;
    public static volatile SingularAttribute<JPAApplPackageAttribute, String> createdById;
    public static volatile SingularAttribute<JPAApplPackageAttribute, String> attrTypeId;
}
