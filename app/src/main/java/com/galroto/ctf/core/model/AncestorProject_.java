/*
 * Static JPA metamodel for AncestorProject that Criteria queries use in place of field-name
 * strings; project and ancestorProject are typed Project, so queries can join through both.
 */
package com.galroto.ctf.core.model;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA type metamodel base class for {@link com.galroto.ctf.core.model.AncestorProject}
 */
@StaticMetamodel(AncestorProject.class)
public abstract class AncestorProject_ {

	public static volatile SingularAttribute<AncestorProject, String> parentTypeDescription;
	public static volatile SingularAttribute<AncestorProject, Project> ancestorProject;
	public static volatile SingularAttribute<AncestorProject, Project> project;
	public static volatile SingularAttribute<AncestorProject, String> id;
}
