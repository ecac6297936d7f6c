/*
 * Static JPA metamodel for Attachment: the persistence provider fills each field with the
 * descriptor of the same-named entity attribute, so Criteria queries can refer to attributes with
 * type checks instead of strings. The primitive deleted and version attributes appear here as
 * Boolean and Integer.
 */
package com.galroto.ctf.attachment.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Attachment.class)
public abstract class Attachment_ {

	public static volatile SingularAttribute<Attachment, Date> dateCreated;
	public static volatile SingularAttribute<Attachment, Date> dateLastModified;
	public static volatile SingularAttribute<Attachment, Boolean> deleted;
	public static volatile SingularAttribute<Attachment, String> createdBy;
	public static volatile SingularAttribute<Attachment, String> id;
	public static volatile SingularAttribute<Attachment, String> lastModified;
	public static volatile SingularAttribute<Attachment, Integer> version;
	public static volatile SingularAttribute<Attachment, String> objectId;
	public static volatile SingularAttribute<Attachment, String> transactionId;
	public static volatile SingularAttribute<Attachment, String> fileId;

}
