/*
 * JPA static metamodel for FileVersion, filled in by the persistence provider. All seven
 * attributes are typed as strings here, including commitId, fileId, refVersion and refFilename, so
 * criteria queries compare them as text.
 */
package com.galroto.ctf.scm.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FileVersion.class)
public abstract class FileVersion_ {
	public static volatile SingularAttribute<FileVersion, String> id;
	public static volatile SingularAttribute<FileVersion, String> version;
	public static volatile SingularAttribute<FileVersion, String> commitId;
	public static volatile SingularAttribute<FileVersion, String> refVersion;
	public static volatile SingularAttribute<FileVersion, String> refFilename;
	public static volatile SingularAttribute<FileVersion, String> fileId;
	public static volatile SingularAttribute<FileVersion, String> status;
}
