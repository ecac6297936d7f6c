/*
 * Static JPA metamodel for JPATagDocumentMapping, filled by the provider at startup. Criteria
 * queries use these attributes to refer to the mapping's fields with checked types instead of
 * string paths.
 */
package com.galroto.ctf.server.tag.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPATagDocumentMapping.class)
public abstract class JPATagDocumentMapping_ {
	public static volatile SingularAttribute<JPATagDocumentMapping, Integer> surrogateId;
    public static volatile SingularAttribute<JPATagDocumentMapping, Date> dateCreated;
    public static volatile SingularAttribute<JPATagDocumentMapping, String> documentId;
    public static volatile SingularAttribute<JPATagDocumentMapping, JPATag> tag;
    public static volatile SingularAttribute<JPATagDocumentMapping, String> createdById;
}
