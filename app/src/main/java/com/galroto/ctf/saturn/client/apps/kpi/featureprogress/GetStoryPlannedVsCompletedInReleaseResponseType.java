/*
 * Outcomes the planned-versus-completed command reports in its response.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

public enum GetStoryPlannedVsCompletedInReleaseResponseType {
    Success,
    InvalidInput,
    Error,
    UnAuthorizedUser
}
