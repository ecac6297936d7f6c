/*
 * Serves a saved report for display inside a project context, returning either its rendered data
 * or a ReportsResponseType that explains the refusal. execute loads the report and then runs a
 * chain of checks in order: view permission on the report's own project, view-context permission
 * on the requested project, datamart permission for datamart-enabled types, private ownership,
 * associated-object permissions and license types. The first failed check returns at once. Once
 * every check passes, the report is served from the report cache when allowed; otherwise it is
 * rendered through its type's handler and the result is written back to the cache.
 * getCachedReportData is the shared cache lookup, and it turns a missing entry into null.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.exceptions.InvalidReportException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportStore;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.services.access.AccessControlService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.report.service.ReportCacheService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.DatamartPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportContextPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportContextPermissionRequest;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermissionRequest;
import com.galroto.ctf.saturn.client.apps.permission.reports.ViewReportPermission;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportCacheHelper;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHandleException;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportPermissionsHelper;
import com.galroto.ctf.saturn.client.apps.reports.handlers.IReportHandler;
import com.galroto.ctf.saturn.client.apps.reports.handlers.ReportTypeHandler;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

/**
 * Command to handle Get Report operation
 */
@Dependent
public class GetContextReport implements
		Command<GetViewReportRequest, GetViewReportResponse> {

	@Inject
	private CoreService coreService;

	@Inject
	private ViewReportPermission mReportPermission;

	@Inject 
	private ReportContextPermission mReportContextPermission;

	@Inject 
	private ReportObjectsPermission mReportObjectsPermission;

	@Inject
	private ReportService mReportService;

	@Inject
	private ReportCacheService mReportCacheService;

	@Inject
	private DatamartPermission mDatamartPermission;

	@Inject
	private AccessControlService mAccessControlService;

	@Override
	public Class<GetViewReportRequest> getInputClass() {
		return GetViewReportRequest.class;
	}

	@Override
	public GetViewReportResponse execute(UserSessionKey sessionKey, 
			UserDO currentUserData, GetViewReportRequest input,
			Session session) {
		GetViewReportResponse response = new GetViewReportResponse();
		// The project key for the requested path is resolved before the try block, so failures
		// here are not converted into a response type; the key is later handed to the report
		// handler.
		final ProjectKey projectKey = coreService.getProjectKey(
				ProjectPath.fromMercury(input.getProjectPath()), sessionKey);

		try {
			Report report = mReportService.getReportData(input.getReportSurrogateId(), sessionKey.getGuid());

			// Identity fields are copied before any check, so even refused responses carry the
			// surrogate id, id and title.
			response.setReportSurrogateId(report.getSurrogateId());
			response.setReportId(report.getId());
			response.setReportTitle(report.getTitle());


			// View permission is checked against the project the report belongs to, which may
			// differ from the project path in the request that hosts it.
			String reportProjectPath = coreService.getProjectPath(new ProjectKey(report.getProjectId()), sessionKey)
					.getProjectPathString();

			boolean hasViewReportPermission = mReportPermission.get(sessionKey,
					currentUserData, reportProjectPath);


			// The context check uses the requested project path instead, and asks for view access
			// on it.
			ReportContextPermissionRequest contextPermissionRequest = new  ReportContextPermissionRequest();	
			contextPermissionRequest.setProjectPath(input.getProjectPath());
			contextPermissionRequest.setPermission(PageAppFolderType.CATEGORY_VIEW.VIEW);
			boolean hasViewContextPermission = mReportContextPermission.get(sessionKey, currentUserData, contextPermissionRequest);

			// 1. User should have View Report permission to use Report in any context.
			// 2. User should have View Report Context permission to use Report in any context.
			if(!hasViewReportPermission || !hasViewContextPermission){
				response.setResponseType(ReportsResponseType.InSufficientPermission);
				return response;
			}

			// The datamart permission is queried with a null request argument, independent of
			// either project path.
			boolean hasDatamartPermission = mDatamartPermission.get(sessionKey,currentUserData,null);
			boolean isDatamartReport = ReportHelper.isDatamartEnabledReportType(report.getType());
			if(isDatamartReport && !hasDatamartPermission){
				//Datamart-enabled report types require datamart permission
				response.setResponseType(ReportsResponseType.InSufficientPermission);
				return response;
			}

			// A Private report is refused to anyone whose user surrogate id differs from the
			// report's creator id, even when all earlier checks passed.
			if(report.getAccessLevel().equals("Private") && 
					currentUserData.getUserSurrogateId() != report.getCreatedById()){
				response.setResponseType(ReportsResponseType.InSufficientPermission);
				return response;}

			// License types stay null when the user has none. Otherwise each license level is
			// turned into its string form and mapped through LicenseType.fromSaturn, and the
			// result, null included, goes to hasLicenseTypePermission.
			List<LicenseType> licenseTypes = null;
			if(currentUserData.getLicenseType() != null) {
				licenseTypes = LicenseType.fromSaturn(currentUserData.getLicenseType().stream()
						.map(level->String.valueOf(level))
						.collect(Collectors.toList()));    
			}

			// The report type's metadata decides which object permissions are required; they are
			// checked on the requested project path, and the license check below uses the same
			// metadata.
			ReportObjectsPermissionRequest permissionRequest = new ReportObjectsPermissionRequest();
			permissionRequest.setProjectPath(input.getProjectPath());
			permissionRequest.setPermissions(ReportPermissionsHelper.getAssociatedObjectsPermissions(report.getReportTypeMetaData()));

			boolean hasReportObjectsPermission = mReportObjectsPermission.get(sessionKey, currentUserData, permissionRequest);

			if(!hasReportObjectsPermission || 
					!ReportPermissionsHelper.hasLicenseTypePermission(report.getReportTypeMetaData(), licenseTypes)){
				response.setResponseType(ReportsResponseType.InSufficientPermission);
				return response;
			}

			// A missing cache entry comes back as null rather than as an exception.
			ReportStore cacheData = getCachedReportData(report, sessionKey);

			// Cached data is used only when no refresh was requested, an entry exists, it holds
			// data and ReportCacheHelper judges it valid for this report; if any of these fails,
			// the report is rendered afresh.
			if(!input.isRefreshCache() && (cacheData != null) && 
					(cacheData.getData() != null) && 
					ReportCacheHelper.isCacheDataValid(report,cacheData)){
				ReportCacheHelper.processCacheData(response, cacheData.getData());
			}else{
				final IReportHandler handler = ReportTypeHandler.getHandler(report.getType());
				// The handler's returned object replaces response, so the fields set later apply
				// to whatever it returns. Its output is then prepared as cache data and stored
				// under the report's surrogate id.
				response = handler.handleViewReport(response, report, projectKey, sessionKey, session);
				mReportCacheService.refreshReportData(report.getSurrogateId(), ReportCacheHelper
						.prepareCacheData(response), sessionKey.getGuid());
			}

			// The cache is read again so that the last-updated time reflects the entry just
			// written by the render branch, not the stale or absent one read earlier.
			cacheData = getCachedReportData(report, sessionKey);
			final HttpServletRequest request = session.getHttpServletRequest();
			ReportHelper.setLastUpdatedTimeForReport(request, response, cacheData, currentUserData, report);
			response.setResponseType(ReportsResponseType.Success);
		} catch (InvalidReportException | NoSuchObjectException e) {
			// Invalid or missing reports map to InValidReport and rendering failures map to
			// HandleError; any other exception propagates to the caller.
			response.setResponseType(ReportsResponseType.InValidReport);
		} catch (ReportHandleException e) {
			response.setResponseType(ReportsResponseType.HandleError);
		}
		return response;
	}

	/**
	 * Looks up the cache store for the report and the session's user. It returns null when the
	 * cache service reports no such entry, so callers test for absence with a null check.
	 */
	private ReportStore getCachedReportData(Report report, UserSessionKey sessionKey){
		ReportStore storeData = null;
		try{
			storeData = mReportCacheService.getReportData(report.getSurrogateId(), sessionKey.getGuid());		
		}catch(NoSuchObjectException e){
			//Swallow exception
		}

		return storeData;
	}
}
