/*
 * Describes the persistent attributes of JPAApplicationComponent as a JPA static metamodel. The
 * persistence provider fills it in when the persistence unit starts, so Criteria API queries can
 * name attributes by typed reference instead of by string. Each field name must match a persistent
 * attribute of the entity, and its type argument must match that attribute's type. Integer and
 * Boolean stand for primitive or wrapped values. The fields stay null until the provider
 * initialises them.
 */
package com.galroto.ctf.server.application.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPAApplicationComponent.class)
public abstract class JPAApplicationComponent_ {
    public static volatile SingularAttribute<JPAApplicationComponent, Date> dateCreated;
    public static volatile SingularAttribute<JPAApplicationComponent, Date> dateLastModified;
    public static volatile SingularAttribute<JPAApplicationComponent, Integer> surrogateId;
    public static volatile SingularAttribute<JPAApplicationComponent, Boolean> isDeleted;
    public static volatile SingularAttribute<JPAApplicationComponent, String> lastModifiedById;
    public static volatile SingularAttribute<JPAApplicationComponent, String> componentName;
    public static volatile SingularAttribute<JPAApplicationComponent, String> applicationId;
    public static volatile SingularAttribute<JPAApplicationComponent, String> componentSource;
    public static volatile SingularAttribute<JPAApplicationComponent, String> id;
    public static volatile SingularAttribute<JPAApplicationComponent, String> description;
    public static volatile SingularAttribute<JPAApplicationComponent, Integer> version;
    public static volatile SingularAttribute<JPAApplicationComponent, String> createdById;
}
