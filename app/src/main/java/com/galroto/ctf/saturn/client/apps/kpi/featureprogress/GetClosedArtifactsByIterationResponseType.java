/*
 * Result codes for the closed-artifacts-by-iteration command; Success is also returned when
 * nothing was found.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

public enum GetClosedArtifactsByIterationResponseType {
	Success, InvalidInput, Error, UnAuthorizedUser
}
