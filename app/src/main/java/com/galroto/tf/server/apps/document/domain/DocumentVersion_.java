/*
 * Static JPA metamodel for DocumentVersion, giving Criteria queries typed handles on each mapped
 * attribute. The JPA provider fills these volatile fields at startup.
 */
package com.galroto.tf.server.apps.document.domain;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DocumentVersion.class)
public abstract class DocumentVersion_ {

	public static volatile SingularAttribute<DocumentVersion, String> status;
	/**
	 * Typed as the Document entity, so Criteria joins can go from a version to its document.
	 */
	public static volatile SingularAttribute<DocumentVersion, Document> document;
	public static volatile SingularAttribute<DocumentVersion, String> versionComment;
	public static volatile SingularAttribute<DocumentVersion, Date> dateVersionDeleted;
	/**
	 * Declared with the wrapper types Integer and Boolean for the primitive int and boolean
	 * fields, since metamodel attributes take object types.
	 */
	public static volatile SingularAttribute<DocumentVersion, Integer> versionNumber;
	public static volatile SingularAttribute<DocumentVersion, String> storedFileId;
	public static volatile SingularAttribute<DocumentVersion, Date> dateVersionCreated;
	public static volatile SingularAttribute<DocumentVersion, Boolean> isVersionDeleted;
	public static volatile SingularAttribute<DocumentVersion, Integer> versionDeletedBy;
	public static volatile SingularAttribute<DocumentVersion, String> versionCreatedBy;
	public static volatile SingularAttribute<DocumentVersion, String> storedFileUrl;
	public static volatile SingularAttribute<DocumentVersion, String> id;

}
