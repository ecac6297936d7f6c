/*
 * JPA static metamodel for ScmFile, giving criteria queries typed string handles to id, filename
 * and repositoryId.
 */
package com.galroto.ctf.scm.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ScmFile.class)
public abstract class ScmFile_
{
	public static volatile SingularAttribute<ScmFile, String> filename;
	public static volatile SingularAttribute<ScmFile, String> repositoryId;
	public static volatile SingularAttribute<ScmFile, String> id;
}
