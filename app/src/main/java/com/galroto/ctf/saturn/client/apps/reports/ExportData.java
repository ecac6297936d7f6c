/*
 * Exports the data of a saved report. It checks view permission and validates the request before
 * loading the report by surrogate id. It then checks the report's associated-object and
 * license-type permissions, as CreateReport does. Tracker and task reports each gather their own
 * rows and column map. Both are then handed, together with the request and response, to
 * ExportDataUtil.doExportItems, which receives the servlet request from the session. Failures show
 * up as ReportsResponseType values.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidReportException;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.types.ReportType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermission;
import com.galroto.ctf.saturn.client.apps.permission.reports.ReportObjectsPermissionRequest;
import com.galroto.ctf.saturn.client.apps.permission.reports.ViewReportPermission;
import com.galroto.ctf.saturn.client.apps.reports.common.ExportDataUtil;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportPermissionsHelper;
import com.jalvinex.sf.client.apps.reporting.TaskReportUtil;
import com.jalvinex.sf.client.apps.reporting.TrackerReportUtil;
import com.jalvinex.sf.client.apps.taskmgr.TaskFieldsUtil;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

@Dependent
public class ExportData implements Command<ExportDataRequest, ExportDataResponse> {

    @Inject
    private CoreService coreService;

    @Inject
    private ReportService mReportService;

    @Inject
    private ViewReportPermission mReportPermission;

    @Inject
    private ReportObjectsPermission mReportObjectsPermission;

    @Override
    public Class<ExportDataRequest> getInputClass() {
        return ExportDataRequest.class;
    }

    @SuppressWarnings("PMD.ExcessiveMethodLength")
    @Override
    public ExportDataResponse execute(UserSessionKey sessionKey, UserDO currentUserData, ExportDataRequest input, Session session) {
        ExportDataResponse response = new ExportDataResponse();

        // View permission is checked before the request fields are validated, so a caller without
        // permission gets InSufficientPermission even for a malformed request.
        boolean hasViewReportPermission =
            mReportPermission.get(sessionKey, currentUserData, input.getProjectPath());

        if (!hasViewReportPermission) {
            response.setResponseType(ReportsResponseType.InSufficientPermission);
            return response;
        }

        // An invalid request returns with no response type set, so getResponseType is null for
        // this case.
        if (!isValidExportRequest(input)) {
            return response;
        }

        try {
            // The surrogate id is at least 1 here, because isValidExportRequest rejects ids of 0
            // or less.
            Report report = mReportService.getReportData(input.getReportSurrogateId(), new String[]{sessionKey.getGuid()});

            // As in CreateReport, the user's license types become strings before mapping, and the
            // list stays null when the user record has none.
            List<LicenseType> licenseTypes = null;
            if (currentUserData.getLicenseType() != null) {
                licenseTypes = LicenseType
                    .fromSaturn(currentUserData.getLicenseType().stream().map(String::valueOf).collect(Collectors.toList()));
            }

            ReportObjectsPermissionRequest permissionRequest = new ReportObjectsPermissionRequest();
            permissionRequest.setProjectPath(input.getProjectPath());
            // The object permissions come from the stored report's own type metadata, not from
            // anything in the export request.
            permissionRequest.setPermissions(ReportPermissionsHelper.getAssociatedObjectsPermissions(report.getReportTypeMetaData()));
            boolean hasReportObjectsPermission =
                mReportObjectsPermission.get(sessionKey, currentUserData, permissionRequest);

            if (!hasReportObjectsPermission
                    || !ReportPermissionsHelper.hasLicenseTypePermission(report.getReportTypeMetaData(), licenseTypes)) {
                response.setResponseType(ReportsResponseType.InSufficientPermission);
                return response;
            }

            ExportDataUtil exportDataUtil = new ExportDataUtil();

            // These three stay null if the report is neither a tracker nor a task report. They are
            // still passed to doExportItems in that case.
            Map<String, CustomDataList> reportDataList = null;
            Map<String, String> columnMap = null;
            String applicationName = null;
            HttpServletRequest request = session.getHttpServletRequest();
            // Parameters are parsed from the stored report. The tracker branch and getTaskDataList
            // both work on this same map.
            Map reportParameters = ReportHelper.getParametersMap(report.getParameters());

            // "none" is used when the report has no trackerGroupBy parameter.
            Object groupByObj = reportParameters.get("trackerGroupBy");
            String groupBy = (groupByObj != null) ? (String) groupByObj : "none";

            // Get Report Data
            if (ReportType.Tracker.getValue().equals(report.getType())) {
                // The project key is resolved from the request's project path, not from the stored
                // report.
                applicationName = "tracker_report";
                ProjectKey projectKey = coreService.getProjectKey(
                    ProjectPath.fromMercury(input.getProjectPath()),
                    new UserSessionKey[] {sessionKey}
                );

                // The next statement casts "trackers" to String[], so that parameter is read only
                // after this conversion has run on reportParameters.
                ExportDataUtil.convertTrackerParametersForExport(input.getProjectPath(),
                            input.getExportId(), reportParameters, sessionKey);

                String[] trackerIds = (String[]) reportParameters.get("trackers");
                columnMap = ExportDataUtil.getTrackerColumns(sessionKey,
                        session.getHttpServletRequest(), trackerIds, input.getExportId());

                // The detail list is cast through a raw Map to reach the CustomDataList value
                // type.
                reportDataList = (Map<String, CustomDataList>) (Map) TrackerReportUtil.getArtifactDetailList(request,
                        reportParameters, projectKey, true);
            } else if (ReportType.Task.getValue().equals(report.getType())) {
                applicationName = "task_report";
                columnMap = TaskFieldsUtil.getColumnMap(request, true);
                // The same servlet request is used both for the task column map and for the task
                // rows.
                reportDataList = getTaskDataList(session.getHttpServletRequest(), reportParameters);
            }

            // The export writes its result through the servlet request and the response object.
            // Success is set only after this call returns without an exception.
            exportDataUtil.doExportItems(session.getHttpServletRequest(), input, response, reportDataList, columnMap,
                                         applicationName, sessionKey, groupBy);
            response.setResponseType(ReportsResponseType.Success);
        } catch (InvalidReportException ex) {
            // An InvalidReportException from loading or exporting replaces the response type with
            // InValidReport.
            response.setResponseType(ReportsResponseType.InValidReport);
        }

        return response;
    }

    /**
     * Returns false on a null or empty column list, a surrogate id of 0 or less, or an empty
     * encoding, export type or project path. For example, a request with surrogate id 0 and one
     * column is rejected. The export id is not checked.
     */
    private boolean isValidExportRequest(ExportDataRequest request) {
        if (request.getColumns() == null || request.getColumns().size() == 0
                || request.getReportSurrogateId() <= 0
                || StringUtil.isEmpty(request.getEncoding())
                || StringUtil.isEmpty(request.getExportType())
                || StringUtil.isEmpty(request.getProjectPath())) {
            return false;
        }
        return true;
    }

    private Map<String, CustomDataList> getTaskDataList(HttpServletRequest request, Map reportParameters) {
        // Both helpers are applied to the same map before TaskReportUtil reads it. Their return
        // values, if any, are not used.
        ReportHelper.convertListToArray(reportParameters);
        ReportHelper.convertDateFields(reportParameters);

        CustomDataList dataList = TaskReportUtil.getTaskList(request, reportParameters, true);
        Map<String, CustomDataList> reportDataList = new HashMap<>();
        // Task data is put under the single key "all" in a map of the same shape as the tracker
        // result, so doExportItems takes one map type for both.
        reportDataList.put("all", dataList);

        return reportDataList;
    }
}
