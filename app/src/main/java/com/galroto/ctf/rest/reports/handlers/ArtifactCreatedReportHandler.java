/*
 * Requires a non-empty trackerIds list; all date, chart and object checks are inherited.
 */
package com.galroto.ctf.rest.reports.handlers;

import java.util.Map;

public class ArtifactCreatedReportHandler extends AbstractActivityReportHandler {

	@Override
	protected boolean isRequiredFieldsValid(Map parameters) {
		return isValidListParameter(parameters, "trackerIds");
	}
}
