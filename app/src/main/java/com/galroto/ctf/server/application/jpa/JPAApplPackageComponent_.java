/*
 * Holds the JPA static metamodel for JPAApplPackageComponent. The provider assigns each static
 * field when the persistence unit initializes, and Criteria API queries use them as typed
 * references to persistent properties. The package data entry is named applPackageData after its
 * getter, not after the packageData field. componentName has no entry because the entity marks it
 * @Transient, so Criteria queries cannot refer to it.
 */
package com.galroto.ctf.server.application.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAApplPackageComponent.class)
public abstract class JPAApplPackageComponent_ {
    public static volatile SingularAttribute<JPAApplPackageComponent, Date> dateCreated;
    public static volatile SingularAttribute<JPAApplPackageComponent, Date> dateLastModified;
    public static volatile SingularAttribute<JPAApplPackageComponent, Integer> surrogateId;
    public static volatile SingularAttribute<JPAApplPackageComponent, Boolean> isDeleted;
    public static volatile SingularAttribute<JPAApplPackageComponent, String> applPackageId;
    public static volatile SingularAttribute<JPAApplPackageComponent, String> lastModifiedById;
    public static volatile SingularAttribute<JPAApplPackageComponent, String> applCompId;
    public static volatile SingularAttribute<JPAApplPackageComponent, String> applPackageData;
    public static volatile SingularAttribute<JPAApplPackageComponent, String> id;
    public static volatile SingularAttribute<JPAApplPackageComponent, Integer> version;
    public static volatile SingularAttribute<JPAApplPackageComponent, String> createdById;
}
