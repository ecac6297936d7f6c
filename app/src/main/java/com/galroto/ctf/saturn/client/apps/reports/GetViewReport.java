/*
 * Produces the rendered content of a saved report, from cache when possible. execute runs gates in
 * a fixed order: View Report permission on the request's project path, report lookup, datamart
 * permission for datamart types, the private-report creator rule, then object permissions and
 * license types taken from the report's type metadata. Only when all pass does it either ask the
 * type's handler to build fresh content, storing the result through ReportCacheService, or fill
 * the response from the stored cache entry. Each failed gate sets its own response type and
 * returns early.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.authentication.service.AuthenticationService;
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
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

@Dependent
public class GetViewReport implements Command<GetViewReportRequest, GetViewReportResponse> {

    @Inject
    private CoreService coreService;

    @Inject
    private ViewReportPermission mReportPermission;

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

    @Inject
    private AuthenticationService authenticationService;

    @Override
    public Class<GetViewReportRequest> getInputClass() {
        return GetViewReportRequest.class;
    }

    @Override
    public GetViewReportResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetViewReportRequest input, Session session) {
        GetViewReportResponse response = new GetViewReportResponse();

        // Done before the report is loaded, so an unauthorised caller triggers no report lookup.
        boolean hasViewReportPermission = mReportPermission.get(sessionKey, currentUserData, input.getProjectPath());
        if(!hasViewReportPermission) {
            response.setResponseType(ReportsResponseType.InSufficientPermission);
            return response;
        }
        // Resolved up front because the handler needs the project key when the report has to be
        // regenerated.
        ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(input.getProjectPath()), new UserSessionKey[]{sessionKey});
        try {
            Report report = mReportService.getReportData(input.getReportSurrogateId(), new String[]{sessionKey.getGuid()});
            // These header fields are filled before the gates below, so an early DatamartDisabled
            // or InSufficientPermission response still carries the report's id, title, type and
            // category.
            response.setReportSurrogateId(report.getSurrogateId());
            response.setReportId(report.getId());
            response.setReportTitle(report.getTitle());
            response.setReportType(report.getType());
            response.setReportCategory(report.getCategory());

            // The third argument is null, so this check does not depend on the project; it is
            // computed on every call even for report types that are not datamart-enabled.
            boolean hasDatamartPermission = mDatamartPermission.get(sessionKey, currentUserData, null);
            boolean isDatamartReport = ReportHelper.isDatamartEnabledReportType(report.getType());
            // Datamart is tested first, so a private datamart report opened by a non-creator who
            // also lacks datamart permission gets DatamartDisabled, not InSufficientPermission.
            if(isDatamartReport && !hasDatamartPermission) {
                response.setResponseType(ReportsResponseType.DatamartDisabled);
                return response;
            } else if(report.getAccessLevel().equals("Private") && (currentUserData.getUserSurrogateId() != report.getCreatedById())) {
                response.setResponseType(ReportsResponseType.InSufficientPermission);
                return response;
            } else {
                // Stays null when the user has no license list, and null is then what
                // hasLicenseTypePermission receives.
                List<LicenseType> licenseTypes = null;
                if(currentUserData.getLicenseType() != null) {
                    // Each license entry is turned into its String form before
                    // LicenseType.fromSaturn converts the whole list.
                    licenseTypes = LicenseType.fromSaturn(currentUserData.getLicenseType().stream()
                            .map(String::valueOf)
                            .collect(Collectors.toList()));
                }
                ReportObjectsPermissionRequest permissionRequest = new ReportObjectsPermissionRequest();
                permissionRequest.setProjectPath(input.getProjectPath());
                permissionRequest.setPermissions(ReportPermissionsHelper.getAssociatedObjectsPermissions(report.getReportTypeMetaData()));
                boolean hasReportObjectsPermission = mReportObjectsPermission.get(sessionKey,
                        currentUserData, permissionRequest);
                // Both checks must pass; object permissions granted but a failing license check
                // still gives InSufficientPermission.
                if (hasReportObjectsPermission && ReportPermissionsHelper.hasLicenseTypePermission(report.getReportTypeMetaData(), licenseTypes)) {
                    ReportStore cacheData = this.getCachedReportData(report, sessionKey);
                    // Regenerates when the caller asks for a refresh, nothing is cached, the entry
                    // has no data, or ReportCacheHelper rejects it for this report. The null tests
                    // come first, so getData and isCacheDataValid are never called on a missing
                    // entry.
                    if (input.isRefreshCache() || cacheData == null || cacheData.getData() == null || !ReportCacheHelper.isCacheDataValid(report, cacheData)) {
                        IReportHandler handler = ReportTypeHandler.getHandler(report.getType());
                        response = handler.handleViewReport(response, report, projectKey, sessionKey, session);
                        // Stores what the handler just put into the response, keyed by the
                        // report's surrogate id, so the next view can be served from cache.
                        mReportCacheService.refreshReportData(report.getSurrogateId(), ReportCacheHelper.prepareCacheData(response), new String[] { sessionKey.getGuid() });
                    } else {
                        ReportCacheHelper.processCacheData(response, cacheData.getData());
                    }
                    // Read again after a possible refresh, so the last-updated time is taken from
                    // the entry just written rather than the one fetched before it.
                    cacheData = this.getCachedReportData(report, sessionKey);
                    HttpServletRequest request = session.getHttpServletRequest();
                    ReportHelper.setLastUpdatedTimeForReport(request, response, cacheData, currentUserData, report);
                    response.setResponseType(ReportsResponseType.Success);
                } else {
                    response.setResponseType(ReportsResponseType.InSufficientPermission);
                }
            }
        } catch (InvalidReportException e) {
            // Raised by the report lookup or the handler; the header fields already set stay in
            // the response.
            response.setResponseType(ReportsResponseType.InValidReport);
        } catch (ReportHandleException e) {
            // Only the handler path raises this, so a cache hit never ends in HandleError.
            response.setResponseType(ReportsResponseType.HandleError);
        }
        return response;
    }

    /**
     * Turns a missing cache entry into null, which the caller tests for along with empty data.
     */
    private ReportStore getCachedReportData(Report report, UserSessionKey sessionKey) {
        ReportStore storeData = null;
        try {
            storeData = mReportCacheService.getReportData(report.getSurrogateId(), new String[]{sessionKey.getGuid()});
        } catch (NoSuchObjectException e) {
            //Ignore
        }
        return storeData;
    }
}
