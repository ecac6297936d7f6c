/*
 * Loads a saved report in editable form for a user allowed to edit it. execute checks edit
 * permission on the requested project, loads the report and repeats the edit check on the report's
 * own project. It then applies the datamart, private-ownership, associated-object and license
 * checks, returning at the first refusal. When every check passes, populateSimpleReport copies the
 * report's descriptive fields into a SimpleReport. It also deserializes each stored parameter into
 * a name-to-value map and, for tracker reports, adjusts those parameters for editing using the
 * report's project path.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.exceptions.InvalidReportException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportParameter;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.DatamartPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.EditReportPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermissionRequest;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportPermissionsHelper;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.lang.SerializationUtils;

@Dependent
public class GetReport implements Command<GetViewReportRequest, GetReportResponse> {

    @Inject
    private EditReportPermission mReportPermission;

    @Inject
    private ReportObjectsPermission mReportObjectsPermission;

    @Inject
    private CoreService mCoreService;

    @Inject
    private ReportService mReportService;

    @Inject
    private DatamartPermission mDatamartPermission;


    @Override
    public Class<GetViewReportRequest> getInputClass() {
        return GetViewReportRequest.class;
    }

    @Override
    public GetReportResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetViewReportRequest input, Session session) {
        final GetReportResponse response = new GetReportResponse();

        // This check runs before the report is loaded, so a user without edit rights on the
        // requested project never triggers a report lookup.
        boolean hasEditReportPermission = mReportPermission.get(sessionKey, currentUserData, input.getProjectPath());

        if (!hasEditReportPermission) {
            response.setResponseType(ReportsResponseType.InSufficientPermission);
            return response;
        }

        try {
            final Report report = mReportService.getReportData(input.getReportSurrogateId(), sessionKey.getGuid());

            String reportProjectPath = mCoreService.getProjectPath(
                    new ProjectKey(report.getProjectId()), sessionKey).getProjectPathString();
            // The same edit permission is checked again on the report's own project, because the
            // report may belong to a project other than the one requested.
            if (!mReportPermission.get(sessionKey, currentUserData, reportProjectPath)) {
                response.setResponseType(ReportsResponseType.InSufficientPermission);
                return response;
            }

            boolean hasDatamartPermission = mDatamartPermission.get(sessionKey,currentUserData,null);
            // Here a missing datamart permission yields DatamartDisabled rather than
            // InSufficientPermission, so this refusal has its own response type.
            if(ReportHelper.isDatamartEnabledReportType(report.getType()) && !hasDatamartPermission){
                //Datamart-enabled report types cannot be edited without datamart permission
                response.setResponseType(ReportsResponseType.DatamartDisabled);
                return response;
            }

            // A Private report is refused when the user's surrogate id differs from the creator id
            // stored on the report.
            if(report.getAccessLevel().equals("Private") && 
                    currentUserData.getUserSurrogateId() != report.getCreatedById()){
                response.setResponseType(ReportsResponseType.InSufficientPermission);
                return response;}

            // License types are null for a user without any; otherwise each level's string form is
            // mapped through LicenseType.fromSaturn before the license check below.
            List<LicenseType> licenseTypes = null;
            if(currentUserData.getLicenseType() != null) {
                licenseTypes = LicenseType.fromSaturn(currentUserData.getLicenseType().stream()
                        .map(level->String.valueOf(level))
                        .collect(Collectors.toList()));    
            }

            ReportObjectsPermissionRequest permissionRequest = new ReportObjectsPermissionRequest();
            permissionRequest.setProjectPath(input.getProjectPath());
            permissionRequest.setPermissions(ReportPermissionsHelper.getAssociatedObjectsPermissions(report.getReportTypeMetaData()));

            boolean hasReportObjectsPermission = mReportObjectsPermission.get(sessionKey, currentUserData, permissionRequest);

            // Both the object permissions derived from the report type metadata and the license
            // types must pass; either one failing gives InSufficientPermission.
            if(!hasReportObjectsPermission || 
                    !ReportPermissionsHelper.hasLicenseTypePermission(report.getReportTypeMetaData(), licenseTypes)){
                response.setResponseType(ReportsResponseType.InSufficientPermission);
                return response;
            }

            // The editable copy is built only after all checks pass, so parameter deserialization
            // happens only for permitted users.
            response.setReport(populateSimpleReport(report, sessionKey));
            response.setResponseType(ReportsResponseType.Success);
        } catch (InvalidReportException | NoSuchObjectException e) {
            response.setResponseType(ReportsResponseType.InValidReport);
        }

        return response;
    }


    /**
     * Builds the edit view of a report. It copies title, description, type, category, access
     * level, the form config from the type metadata, project id and version, and turns the stored
     * parameters into a map.
     */
    private SimpleReport populateSimpleReport(Report report, UserSessionKey sessionKey) {
        final SimpleReport simpleReport = new SimpleReport();
        simpleReport.setTitle(report.getTitle());
        simpleReport.setDescription(report.getDescription());
        simpleReport.setReportType(report.getType());
        simpleReport.setReportCategory(report.getCategory());

        // Each stored parameter value is restored from its Java-serialized form with
        // SerializationUtils. Parameters that share a name overwrite earlier entries, so the last
        // one wins.
        final Map parametersMap = new HashMap();
        for (ReportParameter parameter : report.getParameters()) {
            String key = parameter.getParameterName();
            Object value = SerializationUtils.deserialize(parameter.getParameterValue());
            parametersMap.put(key, value);
        }

        // For tracker reports the project path is resolved again. If the project cannot be found
        // the path stays null, and convertTrackerParametersForEdit still runs with null.
        if (ReportHelper.isTrackerReport(report.getType())) {
            String projectPath = null;

            try {
                projectPath = mCoreService.getProjectPath(
                        new ProjectKey(report.getProjectId()), sessionKey).getProjectPathString();
            } catch (NoSuchObjectException e) {
                // swallow exception, the project path stays null if it is not valid
            }
            ReportHelper.convertTrackerParametersForEdit(parametersMap, projectPath);
        }
        simpleReport.setReportParameters(parametersMap);
        simpleReport.setAccessLevel(report.getAccessLevel());
        simpleReport.setFormConfig(report.getReportTypeMetaData().getFormConfig());
        simpleReport.setProjectId(report.getProjectId());
        simpleReport.setVersion(report.getVersion());
        return simpleReport;
    }
}
