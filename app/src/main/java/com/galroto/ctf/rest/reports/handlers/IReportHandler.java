/*
 * Contract for per-report-type request validators, with one check for create (POST) entities and
 * one for update (PATCH) entities. Each check receives the report type's metadata, the services
 * for object lookup and permission checks, and the caller's session. Each returns a
 * RequestValidation.
 */
package com.galroto.ctf.rest.reports.handlers;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.reports.entities.PatchReportEntity;
import com.galroto.ctf.rest.reports.entities.PostReportEntity;
import com.jalvinex.sf.server.types.UserSessionKey;

public interface IReportHandler {

	RequestValidation validateCreateRequest(
			PostReportEntity postReportEntity,
			ReportTypeMetaData reportTypeMetaData, CoreService coreService,
			AccessControlService accessControlService, UserSessionKey sessionKey);

	RequestValidation validateUpdateRequest(
			PatchReportEntity patchReportEntity,
			ReportTypeMetaData reportTypeMetaData, CoreService coreService,
			AccessControlService accessControlService, UserSessionKey sessionKey);
}
