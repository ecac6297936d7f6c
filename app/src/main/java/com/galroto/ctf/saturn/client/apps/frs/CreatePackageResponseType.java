/*
 * Outcomes of CreatePackage; Error is used when a looked-up object does not exist.
 */
package com.galroto.ctf.saturn.client.apps.frs;

public enum CreatePackageResponseType {
	CreatePackageOk, 
	FolderAlreadyExists, 
	InvalidName,
	PermissionDenied,
	Error
}
