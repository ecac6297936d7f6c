/*
 * Static JPA metamodel for MimePart, filled by the provider at startup, so criteria queries can
 * refer to its persistent fields through typed attributes.
 */
package com.galroto.ctf.discussion.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(MimePart.class)
public abstract class MimePart_ {
	public static volatile SingularAttribute<MimePart, String> parentMimeId;
	public static volatile SingularAttribute<MimePart, Boolean> isPrimary;
	/**
	 * Named after the field isMultiPart, not the getIsMultipart accessor.
	 */
	public static volatile SingularAttribute<MimePart, Boolean> isMultiPart;
	public static volatile SingularAttribute<MimePart, String> header;
	public static volatile SingularAttribute<MimePart, String> id;
	public static volatile SingularAttribute<MimePart, String> postId;
	public static volatile SingularAttribute<MimePart, String> mimeType;
	public static volatile SingularAttribute<MimePart, String> fileId;

}
