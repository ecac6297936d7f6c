/*
 * Outcome codes for GetIntegratedAppConfigParams responses.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public enum GetIntegratedAppConfigParamsReponseType {
	Error,Success, PermissionDenied, ApplicationDown, NoSuchObject
}
