/*
 * Holds the static metamodel for JPAApplPackage, which the provider fills at startup for typed
 * Criteria API references. isLocked follows the getIsLocked getter, and primitive properties
 * appear as Integer and Boolean.
 */
package com.galroto.ctf.server.application.jpa;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAApplPackage.class)
public abstract class JPAApplPackage_ {
    public static volatile SingularAttribute<JPAApplPackage, String> environmentId;
    public static volatile SingularAttribute<JPAApplPackage, Integer> surrogateId;
    public static volatile SingularAttribute<JPAApplPackage, Boolean> isLocked;
    public static volatile SingularAttribute<JPAApplPackage, String> description;
    public static volatile SingularAttribute<JPAApplPackage, String> releaseFolderId;
    public static volatile SingularAttribute<JPAApplPackage, String> id;
    public static volatile SingularAttribute<JPAApplPackage, String> applicationId;
    public static volatile SingularAttribute<JPAApplPackage, String> status;
}
