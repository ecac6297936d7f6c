/*
 * Shared validation helpers for report handlers. One checks that object ids named in report
 * parameters exist, have the expected kind and are viewable by the session's user. Others read
 * epoch-millisecond dates and named date ranges out of parameter maps. The object check walks the
 * report type's form fields and, for each wizard field, resolves every listed id through
 * CoreService and AccessControlService, stopping at the first failure. The date helpers are static
 * and need no handler instance.
 */
package com.galroto.ctf.rest.reports.handlers;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.reports.entities.FormConfig;
import com.galroto.ctf.rest.reports.entities.GetReportTypeMetaDataEntity;
import com.galroto.ctf.rest.reports.entities.ReportField;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.types.FieldType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.RepositoryType;
import com.jalvinex.sf.server.types.TeamType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class AbstractReportHandler implements IReportHandler {

	/**
	 * Several inputs count as valid without any lookup: a null parameter map, a form with no
	 * fields, a wizard field whose object code is not matched below, or a field value that is not
	 * a List. Only ids inside a List value are checked.
	 */
	protected RequestValidation validateTeamForgeObjects(
			Map<String, Serializable> parameters, ReportTypeMetaData metaData,
			CoreService coreService, AccessControlService accessControlService,
			UserSessionKey sessionKey) {
		if (parameters != null) {
			GetReportTypeMetaDataEntity metaDataEntity = GetReportTypeMetaDataEntity
					.fromReportTypeMetaData(metaData, 1);
			FormConfig formConfig = metaDataEntity
					.getFormConfig();
			if (formConfig != null && formConfig.getFields() != null) {
				for (ReportField field : formConfig.getFields()) {
					// Only wizard fields are inspected. Each object code picks the expected object
					// type and the view operation to check.
					if (field.getType().equals("wizard")) {
						ObjectType objectType = null;
						Operation operation = null;
						if ("tracker".equals(field.getObject())) {
							objectType = TrackerType.getType();
							operation = TrackerType.CATEGORY_VIEW.VIEW;
						} else if ("reps".equals(field
								.getObject())) {
							objectType = RepositoryType.getType();
							operation = RepositoryType.CATEGORY_VIEW.VIEW;
						} else if ("proj".equals(field
								.getObject())) {
							objectType = ProjectType.getType();
							operation = ProjectType.CATEGORY_VIEW.VIEW;
						} else if ("rel".equals(field
								.getObject())) {
							objectType = ReleaseType.getType();
							operation = ReleaseType.CATEGORY_VIEW.VIEW;
						} else if ("plan".equals(field
								.getObject())) {
							objectType = PlanningFolderType.getType();
							// Planning folders are typed as PlanningFolderType but checked against
							// the TrackerAppFolderType view operation.
							operation = TrackerAppFolderType.CATEGORY_VIEW.VIEW;
						} else if ("pkg".equals(field
								.getObject())) {
							objectType = PackageType.getType();
							operation = PackageType.CATEGORY_VIEW.VIEW;
						} else if ("team".equals(field.getObject())) {
							objectType = TeamType.getType();
							operation = TeamType.CATEGORY_VIEW.VIEW;
						} else if ("fild"
								.equals(field.getObject())) {
							// Field references get a type but no operation. Their ids are checked
							// for existence and kind only, with no permission check.
							objectType = FieldType.getType();
						}
						if (objectType != null) {
							Object value = parameters.get(field.getName());
							if (value != null && value instanceof List) {
								List valuesList = (List) value;
								for (Object parameterValue : valuesList) {
									// Elements need not be strings, because their toString is
									// taken as the id.
									String id = parameterValue.toString();
									RequestValidation requestValidation = validateTeamForgeObject(
											id, objectType, operation,
											coreService, accessControlService,
											sessionKey);
									if (!requestValidation.isValidRequest()) {
										return requestValidation;
									}
								}
							}
						}
					}
				}
			}
		}
		return new RequestValidation();
	}

	protected RequestValidation getMissingParameterResponse(String parameterName) {
		return new RequestValidation(false,
				"Missing required report parameter '" + parameterName + "'");
	}

	/**
	 * Strict check: both dates are required and the end must not be before the start. Equal
	 * instants pass.
	 */
	protected boolean isDateRangeValid(Date startDate, Date endDate) {
		return startDate != null && endDate != null
				&& endDate.getTime() >= startDate.getTime();
	}

	/**
	 * Lenient variant: a missing from or to date passes. A value that is not a Long throws from
	 * getDateFromParameters.
	 */
	protected boolean isDateRangeValid(Map parameters, String fromDateParam,
			String toDateParam) {
		return isOptionalDateRangeValid(
				getDateFromParameters(parameters, fromDateParam),
				getDateFromParameters(parameters, toDateParam));
	}

	private RequestValidation validateTeamForgeObject(String id,
			ObjectType objectType, Operation operation,
			CoreService coreService, AccessControlService accessControlService,
			UserSessionKey sessionKey) {
		try {
			ObjectKey objectKey = coreService.getObjectKey(id, new UserSessionKey[] {sessionKey});
			// An id of the wrong kind gets the same "not found" answer as an id that does not
			// exist.
			if (!objectKey.getObjectType().equals(objectType)) {
				return new RequestValidation(false, id + " not found");
			}
			if (operation != null) {
				FolderPath folderPath = (FolderPath) (Object) coreService.getObjectPath(objectKey,
						new UserSessionKey[] {sessionKey});
				// Permission is asked for the object's project path, with the object's folder path
				// passed as the target.
				if (!accessControlService.hasGeneralPermission(
						folderPath.getProjectPath(), operation, folderPath, new UserSessionKey[] {sessionKey})) {
					return new RequestValidation(false, "Permission denied: "
							+ id);
				}
			}
		} catch (NoSuchObjectException e) {
			return new RequestValidation(false, id + " not found");
		}
		return new RequestValidation();
	}

	/**
	 * Reads a Long of epoch milliseconds and wraps it in a Date; for example, 86400000L gives one
	 * day after the epoch. An absent key gives null. Any value that is not a Long, even an
	 * Integer, fails the cast and is rethrown as a RuntimeException naming the key.
	 */
	public static Date getDateFromParameters(Map parameterMap,
			String parameterKey) {
		Long dateLong = null;
		try {
			dateLong = (Long) parameterMap.get(parameterKey);
		} catch (ClassCastException e) {
			throw new RuntimeException("Invalid " + parameterKey);
		}
		return dateLong != null ? new Date(dateLong.longValue()) : null;
	}

	/**
	 * With no map under paramName, the result has a null id and null dates. Otherwise the id is
	 * looked up case-insensitively in DateRangeEnum, so "last7Days" resolves to Last7Days and its
	 * computed dates. For "custom", the lookup still runs, but the map's fromDate and toDate
	 * replace the enum's dates. An id with no matching constant makes getInstance throw
	 * IllegalArgumentException.
	 */
	public static DateRange getDateRange(Map parameterMap, String paramName) {
		String id = null;
		Date startDate = null;
		Date endDate = null;
		Map dateRangeMap = (Map) parameterMap.get(paramName);
		if (dateRangeMap != null) {
			id = (String) dateRangeMap.get("id");
			DateRangeEnum dateRangeEnum = DateRangeEnum.getInstance(id);
			boolean isCustom = "custom".equals(id);
			startDate = isCustom ? getDateFromParameters(dateRangeMap,
					"fromDate") : dateRangeEnum.getStartDate();
			endDate = isCustom ? getDateFromParameters(dateRangeMap,
					"toDate") : dateRangeEnum.getEndDate();
		}
		DateRange dateRange = new DateRange();
		dateRange.setId(id);
		dateRange.setStartDate(startDate);
		dateRange.setEndDate(endDate);
		return dateRange;
	}

	/**
	 * A null on either side means an open range, and the check passes.
	 */
	protected static boolean isOptionalDateRangeValid(Date fromDate,
			Date toDate) {
		return fromDate == null || toDate == null
				|| toDate.getTime() >= fromDate.getTime();
	}
}
