/*
 * Validator for report types without a dedicated handler. It checks only the request shape and the
 * object ids referenced by the report's wizard fields, with no date or chart checks. Create and
 * update both route through one private method.
 */
package com.galroto.ctf.rest.reports.handlers;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.reports.entities.PatchReportEntity;
import com.galroto.ctf.rest.reports.entities.PostReportEntity;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

public class CustomReportHandler extends AbstractReportHandler {

	@Override
	public RequestValidation validateCreateRequest(
			PostReportEntity postReportEntity,
			ReportTypeMetaData reportTypeMetaData, CoreService coreService,
			AccessControlService accessControlService, UserSessionKey sessionKey) {
		return validateRequest(postReportEntity, reportTypeMetaData,
				coreService, accessControlService, sessionKey);
	}

	@Override
	public RequestValidation validateUpdateRequest(
			PatchReportEntity patchReportEntity,
			ReportTypeMetaData reportTypeMetaData, CoreService coreService,
			AccessControlService accessControlService, UserSessionKey sessionKey) {
		return validateRequest(patchReportEntity, reportTypeMetaData,
				coreService, accessControlService, sessionKey);
	}

	private RequestValidation validateRequest(Entity entity,
			ReportTypeMetaData metaData, CoreService coreService,
			AccessControlService accessControlService, UserSessionKey sessionKey) {
		// Any entity that is neither a POST nor a PATCH entity is rejected before parameters are
		// read.
		boolean isPost = (entity instanceof PostReportEntity);
		Map parameters;
		if (entity instanceof PostReportEntity) {
			parameters = ((PostReportEntity) entity).getReportParameters();
		} else if (entity instanceof PatchReportEntity) {
			parameters = ((PatchReportEntity) entity).getReportParameters();
		} else {
			return new RequestValidation(false, "Invalid request entity type");
		}
		// A POST must carry parameters. A PATCH without them is accepted with no further checks.
		if (isPost && parameters == null) {
			return new RequestValidation(false, "Missing reportParameters");
		}
		if (parameters != null) {
			// The object check's result is returned as-is, whether valid or not.
			return validateTeamForgeObjects(parameters, metaData, coreService,
					accessControlService, sessionKey);
		}
		return new RequestValidation();
	}
}
