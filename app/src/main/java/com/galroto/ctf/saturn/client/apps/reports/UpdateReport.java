/*
 * Handles a request to edit a saved report. execute runs a fixed chain of checks: edit permission
 * on the project, datamart access for datamart-backed types, object and license permissions from
 * the report type's metadata, then the type handler's own validation. It stops at the first
 * failure with a matching response type. Only when all pass does it call the report service's
 * update and then drop the cached report data, mapping the checked NoSuchObjectException and
 * VersionMismatchException to response types instead of throwing.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.report.service.ReportCacheService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.DatamartPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.EditReportPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermissionRequest;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportPermissionsHelper;
import com.galroto.ctf.saturn.client.apps.reports.handlers.IReportHandler;
import com.galroto.ctf.saturn.client.apps.reports.handlers.ReportTypeHandler;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Each injection point gets its own instance; the injected services are the only state, and
 * execute keeps no request data in fields.
 */
@Dependent
public class UpdateReport implements Command<UpdateReportRequest, UpdateReportResponse> {

	@Inject
	private EditReportPermission mReportPermission;

	@Inject
	private ReportObjectsPermission mReportObjectsPermission;

	@Inject
	private ReportService mReportService;

	@Inject
	private ReportCacheService mReportCacheService;

	@Inject
	private DatamartPermission mDatamartPermission;

	@Override
	public Class<UpdateReportRequest> getInputClass() {
		return UpdateReportRequest.class;
	}

	@Override
	public UpdateReportResponse execute(final UserSessionKey sessionKey,
			final UserDO currentUserData, final UpdateReportRequest request,
			final Session session) {

		final UpdateReportResponse response = new UpdateReportResponse();
		final boolean hasReportEditPermission = mReportPermission.get(
				sessionKey, currentUserData, request.getProjectPath());
		if (!hasReportEditPermission) {
			response.setResponseType(UpdateReportResponseType.InSufficientPermission);
			return response;
		}

		// Datamart permission is fetched for every request but only matters when the report type
		// is datamart-enabled; a non-datamart type passes this step regardless.
		final boolean hasDatamartPermission = mDatamartPermission.get(sessionKey, currentUserData, null);
		if (ReportHelper.isDatamartEnabledReportType(request.getReportType()) && !hasDatamartPermission) {
			response.setResponseType(UpdateReportResponseType.DatamartDisabled);
			return response;
		}

		try {
			final ReportTypeMetaData metaData = mReportService.getReportTypeMetaData(
					request.getReportType(), request.getReportCategory(), sessionKey.getGuid());
			// Stays null when the user has no license type, and that null is what
			// hasLicenseTypePermission receives.
			List<LicenseType> licenseTypes = null;
			if (currentUserData.getLicenseType() != null) {
				licenseTypes = LicenseType.fromSaturn(currentUserData.getLicenseType().stream()
						.map(String::valueOf).collect(Collectors.toList()));
			}

			final ReportObjectsPermissionRequest permissionRequest = new ReportObjectsPermissionRequest();
			permissionRequest.setProjectPath(request.getProjectPath());
			// The permissions to check come from the report type's metadata, so a different type
			// or category changes which associated objects must be viewable.
			permissionRequest.setPermissions(ReportPermissionsHelper.getAssociatedObjectsPermissions(metaData));

			final boolean hasReportObjectsPermission = mReportObjectsPermission
					.get(sessionKey, currentUserData, permissionRequest);
			if (!hasReportObjectsPermission
					|| !ReportPermissionsHelper.hasLicenseTypePermission(metaData, licenseTypes)) {
				response.setResponseType(UpdateReportResponseType.InSufficientPermission);
				return response;
			}
		} catch (NoSuchObjectException e) {
			response.setResponseType(UpdateReportResponseType.Error);
			return response;
		}

		final IReportHandler handler = ReportTypeHandler.getHandler(request.getReportType());
		// On a false result the response is returned as it stands, so any type the handler set on
		// it is what the caller sees.
		if (!handler.validateUpdateRequest(sessionKey, request, response)) {
			return response;
		}

		try {
			mReportService.update(request.getReportSurrogateId(), request.getTitle(),
					request.getDescription(), request.getAccessLevel(),
					request.getReportParameters(), request.getVersion(), sessionKey.getGuid());

			// Set before the cache is cleared; the cache clear is skipped when update throws,
			// since control jumps straight to a catch.
			response.setResponseType(UpdateReportResponseType.UpdateReportOK);
			// Clear cached copy of report internal data on update
			// so that the subsequent operations on report data pick up the modified parameters
			mReportCacheService.clearReportData(request.getReportSurrogateId(), sessionKey.getGuid());
		} catch (NoSuchObjectException e) {
			response.setResponseType(UpdateReportResponseType.ReportNotExist);
		} catch (VersionMismatchException e) {
			response.setResponseType(UpdateReportResponseType.VersionMismatch);
		}

		return response;
	}

}
