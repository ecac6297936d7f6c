/*
 * Declares typed references to JPAApplicationAttribute's persistent properties for use in Criteria
 * API queries. The provider assigns each volatile static field when the persistence unit
 * initializes, and they are null until then. The entries key attributes by applicationId and carry
 * name and value, beside the same audit, soft-delete, version and surrogate key properties as the
 * package attribute metamodel.
 */
package com.galroto.ctf.server.application.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAApplicationAttribute.class)
public abstract class JPAApplicationAttribute_ {
    public static volatile SingularAttribute<JPAApplicationAttribute, Integer> surrogateId;
    public static volatile SingularAttribute<JPAApplicationAttribute, Date> dateCreated;
    public static volatile SingularAttribute<JPAApplicationAttribute, Date> dateLastModified;
    public static volatile SingularAttribute<JPAApplicationAttribute, Boolean> isDeleted;
    public static volatile SingularAttribute<JPAApplicationAttribute, String> lastModifiedById;
    public static volatile SingularAttribute<JPAApplicationAttribute, String> name;
    public static volatile SingularAttribute<JPAApplicationAttribute, String> id;
    public static volatile SingularAttribute<JPAApplicationAttribute, String> applicationId;
    public static volatile SingularAttribute<JPAApplicationAttribute, String> value;
    public static volatile SingularAttribute<JPAApplicationAttribute, Integer> version;
    public static volatile SingularAttribute<JPAApplicationAttribute, String> createdById;
}
