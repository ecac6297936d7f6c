/*
 * JPA static metamodel for StoredFile, giving typed attribute references for criteria queries; the
 * persistence provider fills these static fields at runtime.
 */
package com.galroto.ctf.filestorage.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(StoredFile.class)
public abstract class StoredFile_ {

	public static volatile SingularAttribute<StoredFile, String> rawFileId;
	public static volatile SingularAttribute<StoredFile, String> fileName;
	public static volatile SingularAttribute<StoredFile, Boolean> isDeleted;
	public static volatile SingularAttribute<StoredFile, Long> fileSize;
	public static volatile SingularAttribute<StoredFile, String> id;
	public static volatile SingularAttribute<StoredFile, String> mimeType;

}
