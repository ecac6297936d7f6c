/*
 * Activity report handler whose only required parameter is a non-empty trackerIds list.
 */
package com.galroto.ctf.rest.reports.handlers;

import java.util.Map;

public class ArtifactClosedReportHandler extends AbstractActivityReportHandler {

	@Override
	protected boolean isRequiredFieldsValid(Map parameters) {
		return isValidListParameter(parameters, "trackerIds");
	}
}
