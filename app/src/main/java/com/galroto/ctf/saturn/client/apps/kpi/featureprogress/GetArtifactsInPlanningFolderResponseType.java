/*
 * Result codes for the planning-folder artifact request; only Success ever comes with a populated
 * artifact list.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

public enum GetArtifactsInPlanningFolderResponseType {
	Success, InvalidInput, Error, UnAuthorizedUser
}
