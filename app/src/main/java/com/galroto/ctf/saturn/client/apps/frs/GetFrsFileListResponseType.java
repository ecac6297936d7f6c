/*
 * Outcomes of GetFrsFileList; InvalidReleaseId means the given release key resolved to no object.
 */
package com.galroto.ctf.saturn.client.apps.frs;

public enum GetFrsFileListResponseType {
	InvalidReleaseId, 
	PermissionDenied, 
	Ok
}
