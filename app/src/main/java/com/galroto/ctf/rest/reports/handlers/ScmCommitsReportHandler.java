package com.galroto.ctf.rest.reports.handlers;

import java.util.Map;

public class ScmCommitsReportHandler extends AbstractActivityReportHandler {

	@Override
	protected boolean isRequiredFieldsValid(Map parameters) {
		// This report needs a non-empty repositoryIds list.
		return isValidListParameter(parameters, "repositoryIds");
	}
}
