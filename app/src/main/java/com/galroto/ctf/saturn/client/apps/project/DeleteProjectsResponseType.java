/*
 * Outcome categories for a single project in a batch delete.
 */
package com.galroto.ctf.saturn.client.apps.project;

public enum DeleteProjectsResponseType {
	
	ProjectsDeletedOk,
	ReservedProject,
	NoSuchObject,
	ChildProjectsFound,
	ParentRoleUsedInChild

}
