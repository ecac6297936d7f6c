/*
 * Static JPA metamodel for JPATagArtifactMapping, filled by the provider at startup. Criteria
 * queries use these attributes to refer to the mapping's fields with checked types instead of
 * string paths.
 */
package com.galroto.ctf.server.tag.jpa;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JPATagArtifactMapping.class)
public abstract class JPATagArtifactMapping_ {
	public static volatile SingularAttribute<JPATagArtifactMapping, Integer> surrogateId;
    public static volatile SingularAttribute<JPATagArtifactMapping, Date> dateCreated;
    public static volatile SingularAttribute<JPATagArtifactMapping, String> artifactId;
    public static volatile SingularAttribute<JPATagArtifactMapping, JPATag> tag;
    public static volatile SingularAttribute<JPATagArtifactMapping, String> createdById;
}
