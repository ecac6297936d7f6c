/*
 * Validates create and update requests for activity-chart reports. Both entry points funnel into
 * one shared check. It reads the report parameters and asks the subclass hook for its required
 * list fields. Then it checks the date range, the optional chart display type and, through the
 * base class, the referenced objects. A POST must carry parameters, while a PATCH without them
 * passes with no checks. The first failing check returns its message, and later checks are
 * skipped.
 */
package com.galroto.ctf.rest.reports.handlers;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.reports.entities.PatchReportEntity;
import com.galroto.ctf.rest.reports.entities.PostReportEntity;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class AbstractActivityReportHandler extends
		AbstractReportHandler {

	/**
	 * Accepted dateRange.id values, matched exactly and case-sensitively by List.contains. Only
	 * "custom" makes the validator read fromDate and toDate.
	 */
	protected static final List<String> DATE_RANGE_IDS;

	/**
	 * Accepted chartDisplayType values, compared case-sensitively. The parameter itself may be
	 * absent.
	 */
	protected static final List<String> DISPLAY_TYPES;

	static {
		DATE_RANGE_IDS = new ArrayList<String>();
		DATE_RANGE_IDS.add("custom");
		DATE_RANGE_IDS.add("last7Days");
		DATE_RANGE_IDS.add("last30Days");
		DATE_RANGE_IDS.add("last90Days");
		DATE_RANGE_IDS.add("thisMonth");
		DATE_RANGE_IDS.add("lastMonth");
		DATE_RANGE_IDS.add("lastYear");
		DATE_RANGE_IDS.add("weekToDate");
		DATE_RANGE_IDS.add("businessWeekToDate");
		DATE_RANGE_IDS.add("yearToDate");
		DATE_RANGE_IDS.add("previousWeek");
		DATE_RANGE_IDS.add("previousBusinessWeek");
		DATE_RANGE_IDS.add("previousMonth");
		DATE_RANGE_IDS.add("previousQuarter");
		DATE_RANGE_IDS.add("previousYear");

		DISPLAY_TYPES = new ArrayList<String>();
		DISPLAY_TYPES.add("Line");
		DISPLAY_TYPES.add("Spline");
		DISPLAY_TYPES.add("Area");
		DISPLAY_TYPES.add("Column");
	}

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

	/**
	 * Returns false when the key is absent or maps to an empty list, so a subclass can demand at
	 * least one id. A value that is not a List makes the cast throw.
	 */
	protected boolean isValidListParameter(Map parameters, String parameter) {
		List<String> list = (List<String>) parameters.get(parameter);
		if (list == null || list.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Hook each subclass implements to check its own required parameters. It runs before any date,
	 * chart or object check.
	 */
	protected abstract boolean isRequiredFieldsValid(Map parameters);

	private RequestValidation validateRequest(Entity entity,
			ReportTypeMetaData metaData, CoreService coreService,
			AccessControlService accessControlService, UserSessionKey sessionKey) {
		boolean isPost = (entity instanceof PostReportEntity);
		Map parameters;
		if (entity instanceof PostReportEntity) {
			parameters = ((PostReportEntity) entity).getReportParameters();
		} else if (entity instanceof PatchReportEntity) {
			parameters = ((PatchReportEntity) entity).getReportParameters();
		} else {
			return new RequestValidation(false, "Invalid request entity type");
		}
		// Only a POST needs parameters. A PATCH with none skips every check below and is valid.
		if (isPost && parameters == null) {
			return new RequestValidation(false, "Missing reportParameters");
		}
		if (parameters != null) {
			if (!isRequiredFieldsValid(parameters)) {
				return new RequestValidation(false, "Missing required fields");
			}
			Map dateRangeMap = (Map) parameters
					.get("dateRange");
			if (dateRangeMap == null) {
				return getMissingParameterResponse("dateRange");
			}
			if (dateRangeMap.get("id") == null) {
				return getMissingParameterResponse("dateRange.id");
			}
			// dateRangeId
			if (!DATE_RANGE_IDS.contains(dateRangeMap.get("id"))) {
				return new RequestValidation(false, "Invalid dateRange.id");
			}
			// For a custom range, each date must be a Long of epoch milliseconds.
			// getDateFromParameters throws for any other type, and that becomes "Invalid date".
			if ("custom".equals(dateRangeMap
					.get("id"))) {
				Date startDate;
				Date endDate;
				try {
					startDate = getDateFromParameters(dateRangeMap,
							"fromDate");
					endDate = getDateFromParameters(dateRangeMap,
							"toDate");
				} catch (Exception e) {
					return new RequestValidation(false, "Invalid date");
				}
				// The strict check also fails when either date is missing, so a custom range with
				// no toDate reports "Start date greater than end date". For example, fromDate 2000
				// and toDate 1000 fails, while equal values pass.
				if (!isDateRangeValid(startDate, endDate)) {
					return new RequestValidation(false,
							"Start date greater than end date");
				}
			}
			// charttype
			String displayType = (String) parameters
					.get("chartDisplayType");
			if (displayType != null && !DISPLAY_TYPES.contains(displayType)) {
				return new RequestValidation(false, "Invalid chartDisplayType");
			}
			// teamForgeObjects
			RequestValidation requestValidation = validateTeamForgeObjects(
					parameters, metaData, coreService, accessControlService,
					sessionKey);
			if (!requestValidation.isValidRequest()) {
				return requestValidation;
			}
		}
		return new RequestValidation();
	}
}
