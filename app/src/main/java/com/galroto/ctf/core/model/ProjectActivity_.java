/*
 * Static JPA metamodel for ProjectActivity used by Criteria queries; project is a String
 * attribute, so queries filter on it by value instead of joining to Project.
 */
package com.galroto.ctf.core.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA type metamodel base class for {@link com.galroto.ctf.core.model.ProjectActivity}
 */
@StaticMetamodel(ProjectActivity.class)
public abstract class ProjectActivity_ {

	public static volatile SingularAttribute<ProjectActivity, Long> activityCount;
	public static volatile SingularAttribute<ProjectActivity, Date> dateLastModified;
	public static volatile SingularAttribute<ProjectActivity, String> project;
	public static volatile SingularAttribute<ProjectActivity, String> id;

}
