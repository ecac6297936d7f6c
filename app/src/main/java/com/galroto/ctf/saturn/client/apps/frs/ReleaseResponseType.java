package com.galroto.ctf.saturn.client.apps.frs;

/**
 * Outcome types of the release commands.
 * 
 */
public enum ReleaseResponseType {
	/**
	 * Shared by GetReleaseData and SetReleaseData; each command sets only some of these values.
	 */
	CreateReleaseOk, EditReleaseOk, ReleaseAlreadyExists, VersionMismatch, InvalidName, InvalidFieldValue, InvalidField, InvalidRelease, PermissionDenied, Error;
}
