/*
 * Outcomes recorded per group when deleting groups, plus an operation-wide permission denial.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum DeleteGroupsResponseType {
	GroupsDeletedOk, NoSuchObject, IllegalUserModification, PermissionDenied
}
