/*
 * Static JPA metamodel for JPATag, which the provider fills at startup so that criteria queries
 * can name tag fields with checked types.
 */
package com.galroto.ctf.server.tag.jpa;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPATag.class)
public abstract class JPATag_ {
	public static volatile SingularAttribute<JPATag, Integer> surrogateId;
    public static volatile SingularAttribute<JPATag, Date> dateCreated;
    public static volatile SingularAttribute<JPATag, Date> dateLastModified;
    public static volatile SingularAttribute<JPATag, String> lastModifiedById;
    public static volatile SingularAttribute<JPATag, String> name;
    public static volatile SingularAttribute<JPATag, String> description;
    /**
     * documentMapping is a set attribute, so criteria code can join from a tag to its document
     * mappings; no artifact mapping collection is listed.
     */
    public static volatile SetAttribute<JPATag, JPATagDocumentMapping> documentMapping;
    public static volatile SingularAttribute<JPATag, String> id;
    public static volatile SingularAttribute<JPATag, String> projectId;
    public static volatile SingularAttribute<JPATag, Integer> version;
    public static volatile SingularAttribute<JPATag, String> createdById;
    /**
     * This is the same field that the JPQL mapping queries check with dateDeleted IS NULL to leave
     * out deleted tags.
     */
    public static volatile SingularAttribute<JPATag, Date> dateDeleted;
}
