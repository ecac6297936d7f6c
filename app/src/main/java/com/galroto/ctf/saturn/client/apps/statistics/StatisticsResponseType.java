/*
 * Outcome codes that a GetStatisticsResponse carries back to the caller.
 */
package com.galroto.ctf.saturn.client.apps.statistics;

public enum StatisticsResponseType {
	Success, InSufficientPermission,Error;
}
