/*
 * JPA static metamodel for the Project entity. The persistence provider fills it in at startup,
 * and Criteria queries use it to name Project attributes with checked types.
 */
package com.galroto.ctf.core.model;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Project.class)
public abstract class Project_ {

	public static volatile SingularAttribute<Project, String> parentProject;
	public static volatile SingularAttribute<Project, Integer> accessLevel;
	public static volatile SingularAttribute<Project, String> lastModifiedBy;
	/**
	 * rootFolder is the only attribute typed with another model class, Folder, so Criteria paths
	 * can navigate or join through it, while parentProject is a plain String.
	 */
	public static volatile SingularAttribute<Project, Folder> rootFolder;
	public static volatile SingularAttribute<Project, String> description;
	public static volatile SingularAttribute<Project, String> title;
	public static volatile SingularAttribute<Project, String> templateId;
	public static volatile SingularAttribute<Project, Integer> version;
	public static volatile SingularAttribute<Project, String> homePage;
	public static volatile SingularAttribute<Project, String> path;
	public static volatile SingularAttribute<Project, Boolean> preserveHtmlHead;
	public static volatile SingularAttribute<Project, Date> dateCreated;
	public static volatile SingularAttribute<Project, Date> dateLastModified;
	public static volatile SingularAttribute<Project, Boolean> deleted;
	public static volatile SingularAttribute<Project, String> createdBy;
	/**
	 * quota is typed Long, unlike the Integer accessLevel and version, so Criteria comparisons on
	 * it need Long operands.
	 */
	public static volatile SingularAttribute<Project, Long> quota;
	public static volatile SingularAttribute<Project, String> id;
	public static volatile SingularAttribute<Project, Boolean> locked;
	public static volatile SingularAttribute<Project, String> status;

}
