/*
 * Handles a request to create a report. It runs its checks in a fixed order, returning as soon as
 * one fails: project create permission, then datamart access for report types that need it, then
 * permissions on the report type's associated objects and the user's license types, then the
 * report type handler's own validation. Only after every check passes does it call
 * ReportService.create. Each outcome is reported through the response type of a
 * CreateReportResponse. On success the response also carries the new report's id and surrogate id.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.CreateReportPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.DatamartPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermissionRequest;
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

/**
 * Dependent scope gives each injection point its own instance, so the injected services are not
 * shared through this class.
 */
@Dependent
public class CreateReport implements Command<CreateReportRequest, CreateReportResponse> {

    @Inject
    private CoreService coreService;

    @Inject
    private CreateReportPermission mReportPermission;

    @Inject
    private ReportObjectsPermission mReportObjectsPermission;

    @Inject
    private ReportService mReportService;

    @Inject
    private DatamartPermission mDatamartPermission;

    @Override
    public Class<CreateReportRequest> getInputClass() {
        return CreateReportRequest.class;
    }

    @SuppressWarnings("PMD.ExcessiveMethodLength")
    @Override
    public CreateReportResponse execute(UserSessionKey sessionKey, UserDO currentUserData, CreateReportRequest input, Session session) {
        CreateReportResponse response = new CreateReportResponse();

        // The project path arrives as a string from the request. It is checked here before
        // anything is read from the report service.
        boolean hasCreateReportPermission = mReportPermission.get(sessionKey, currentUserData, input.getProjectPath());
        if (!hasCreateReportPermission) {
            response.setResponseType(CreateReportResponseType.InSufficientPermission);
            return response;
        }

        // This is evaluated for every request, with null as the third argument, even though its
        // result matters only for datamart-enabled report types.
        boolean hasDatamartPermission = mDatamartPermission.get(sessionKey, currentUserData, null);
        // Non-datamart report types pass this check whatever the datamart permission returns.
        if (ReportHelper.isDatamartEnabledReportType(input.getReportType()) && !hasDatamartPermission) {
            response.setResponseType(CreateReportResponseType.DatamartDisabled);
            return response;
        }

        try {
            // The type metadata drives both later checks: which associated objects need
            // permission, and which license types may use the report.
            ReportTypeMetaData metaData = mReportService.getReportTypeMetaData(input.getReportType(),
                    input.getReportCategory(),
                    new String[] {sessionKey.getGuid()});

            // licenseTypes stays null when the user record has no license type. That null is
            // passed unchanged to hasLicenseTypePermission.
            List<LicenseType> licenseTypes = null;
            if (currentUserData.getLicenseType() != null) {
                // Each license type entry is turned into its string form before
                // LicenseType.fromSaturn maps the list.
                licenseTypes = LicenseType
                    .fromSaturn(currentUserData.getLicenseType().stream().map(String::valueOf).collect(Collectors.toList()));
            }

            ReportObjectsPermissionRequest permissionRequest = new ReportObjectsPermissionRequest();
            permissionRequest.setProjectPath(input.getProjectPath());
            permissionRequest.setPermissions(ReportPermissionsHelper.getAssociatedObjectsPermissions(metaData));
            boolean hasReportObjectsPermission =
                mReportObjectsPermission.get(sessionKey, currentUserData, permissionRequest);

            // Failing either the object permission check or the license check gives the same
            // InSufficientPermission type, so the caller cannot tell which one failed.
            if (!hasReportObjectsPermission
                    || !ReportPermissionsHelper.hasLicenseTypePermission(metaData, licenseTypes)) {
                response.setResponseType(CreateReportResponseType.InSufficientPermission);
                return response;
            }
        } catch (NoSuchObjectException ex) {
            response.setResponseType(CreateReportResponseType.Error);
            return response;
        }

        // The string path is converted through ProjectPath.fromMercury to get the project key that
        // create needs. This happens before handler validation, so it runs even for requests the
        // handler then rejects.
        ProjectKey projectKey = coreService.getProjectKey(
            ProjectPath.fromMercury(input.getProjectPath()), new UserSessionKey[] {sessionKey}
        );

        // The handler is chosen by the report type string alone.
        IReportHandler handler = ReportTypeHandler.getHandler(input.getReportType());

        // On a false result the response is returned as the handler left it. The handler receives
        // the response object, so whatever type it set there is what the caller sees.
        if (!handler.validateCreateRequest(sessionKey, input, response)) {
            return response;
        }

        try {
            Report createdReport = mReportService.create(input.getTitle(),
                                                         input.getDescription(),
                                                         input.getReportType(),
                                                         input.getReportCategory(),
                                                         projectKey.getGuid(),
                                                         input.getAccessLevel(),
                                                         input.getReportParameters(),
                                                         new String[] {sessionKey.getGuid() });
            // Both identifiers are copied from the stored report. Later commands such as delete
            // and export address reports by the integer surrogate id.
            response.setReportId(createdReport.getId());
            response.setSurrogateId(createdReport.getSurrogateId());
            response.setResponseType(CreateReportResponseType.CreateReportOK);
        } catch (NoSuchObjectException ex) {
            // A failed create leaves the report id unset and the surrogate id at 0.
            response.setResponseType(CreateReportResponseType.Error);
        }

        return response;
    }
}
