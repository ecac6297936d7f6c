/*
 * Renders a report from unsaved settings so the user can see it before storing it. execute applies
 * gates in order: View Report permission on the path, datamart permission for datamart types, then
 * object and license permissions taken from the type's metadata. The type's handler then validates
 * the request and fills grid and chart data into the response. There is no stored report,
 * private-ownership rule or cache here; everything comes from the request's type, category and
 * parameters.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.DatamartPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermissionRequest;
import com.galroto.ctf.saturn.client.apps.permission.reports.ViewReportPermission;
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

@Dependent
public class PreviewReport implements Command<PreviewReportRequest, PreviewReportResponse> {

    @Inject
    private CoreService coreService;

    @Inject
    private ViewReportPermission mReportPermission;

    @Inject
    private ReportObjectsPermission mReportObjectsPermission;

    @Inject
    private ReportService mReportService;

    @Inject
    private DatamartPermission mDatamartPermission;

    @Override
    public Class<PreviewReportRequest> getInputClass() {
        return PreviewReportRequest.class;
    }

    @Override
    public PreviewReportResponse execute(UserSessionKey sessionKey, UserDO currentUserData, PreviewReportRequest input, Session session) {
        // Checked before anything else, so an unauthorised caller causes no project or metadata
        // lookup.
        boolean hasViewReportPermission = mReportPermission.get(sessionKey, currentUserData, input.getProjectPath());
        PreviewReportResponse response = new PreviewReportResponse();
        if(!hasViewReportPermission) {
            response.setResponseType(PreviewReportResponseType.InSufficientPermission);
            return response;
        }

        // The third argument is null, so the datamart check does not depend on the request's
        // project.
        boolean hasDatamartPermission = mDatamartPermission.get(sessionKey, currentUserData, null);
        if(ReportHelper.isDatamartEnabledReportType(input.getReportType()) && !hasDatamartPermission) {
            response.setResponseType(PreviewReportResponseType.DatamartDisabled);
            return response;
        }

        // Both the project key and the handler are obtained outside the try, so a failure in
        // either is not turned into an Error response by the catch below.
        ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(input.getProjectPath()), new UserSessionKey[]{sessionKey});
        // The handler is chosen from the same raw type string that later selects the metadata.
        IReportHandler handler = ReportTypeHandler.getHandler(input.getReportType());

        try {
            ReportTypeMetaData metaData = mReportService.getReportTypeMetaData(input.getReportType(), input.getReportCategory(), new String[]{sessionKey.getGuid()});
            List<LicenseType> licenseTypes = null;
            if(currentUserData.getLicenseType() != null) {
                licenseTypes = LicenseType.fromSaturn(currentUserData.getLicenseType().stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList()));
            }
            ReportObjectsPermissionRequest permissionRequest = new ReportObjectsPermissionRequest();
            permissionRequest.setProjectPath(input.getProjectPath());
            permissionRequest.setPermissions(ReportPermissionsHelper.getAssociatedObjectsPermissions(metaData));
            boolean hasReportObjectsPermission = mReportObjectsPermission.get(sessionKey,
                    currentUserData, permissionRequest);
            // Both must pass; object permissions granted but a failing license check still gives
            // InSufficientPermission.
            if (!hasReportObjectsPermission || !ReportPermissionsHelper.hasLicenseTypePermission(metaData, licenseTypes)) {
                response.setResponseType(PreviewReportResponseType.InSufficientPermission);
                return response;
            }

            // On false the response goes back as the handler left it; no type is set here, so any
            // failure type must come from the handler.
            if(!handler.validatePreviewRequest(input, response))
                return response;
            handler.handlePreViewReport(input, response, metaData, projectKey, sessionKey, session);
            // Set only after the handler returns normally, so a ReportHandleException leaves Error
            // instead.
            response.setResponseType(PreviewReportResponseType.PreviewReportOK);

        } catch (NoSuchObjectException | ReportHandleException e) {
            // Missing metadata and handler failures both become Error; any grid or chart fields
            // the handler set before throwing stay in the response.
            response.setResponseType(PreviewReportResponseType.Error);
        }
        return response;
    }

}
