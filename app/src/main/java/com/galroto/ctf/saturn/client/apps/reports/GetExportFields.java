/*
 * Lists what a user can choose when exporting a report: every character set the JVM supports and
 * the columns available for the report's type. execute checks view permission on the requested
 * project and fills the charset map. It then loads the report and repeats the view check against
 * the report's own project before picking columns. Tracker reports take their columns from the
 * trackers parameter and the export id, and Task reports use the task field map; other types get
 * null columns.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.types.ReportType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.ViewReportPermission;
import com.galroto.ctf.saturn.client.apps.reports.common.ExportDataUtil;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHelper;
import com.jalvinex.sf.client.apps.taskmgr.TaskFieldsUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Command to handle Get Export Fields operation
 */
@Dependent
public class GetExportFields
        implements Command<GetExportFieldsRequest, GetExportFieldsResponse> {

    @Inject
    private ReportService mReportService;

    @Inject
    private ViewReportPermission mReportPermission;

    @Inject
    private CoreService mCoreService;


    @Override
    public Class<GetExportFieldsRequest> getInputClass() {
        return GetExportFieldsRequest.class;
    }

    @Override
    public GetExportFieldsResponse execute(UserSessionKey sessionKey,
                                           UserDO currentUserData, GetExportFieldsRequest input,
                                           Session session) {
        final GetExportFieldsResponse response = new GetExportFieldsResponse();

        boolean hasViewReportPermission = mReportPermission.get(sessionKey,
                currentUserData, input.getProjectPath());

        if (!hasViewReportPermission) {
            response.setResponseType(ReportsResponseType.InSufficientPermission);
            return response;
        }


        // Keys are lower-cased names for lookup and values keep the canonical spelling, so UTF-8
        // is stored as utf-8 -> UTF-8. availableCharsets returns a sorted map, and LinkedHashMap
        // keeps that order.
        Map<String,String> charsetNames = new LinkedHashMap<String,String>();
        Set charSets = Charset.availableCharsets().keySet();
        Iterator charSetIterator = charSets.iterator();
        while (charSetIterator.hasNext()) {
            String nextCharset = charSetIterator.next().toString();
            charsetNames.put(nextCharset.toLowerCase(),nextCharset);
        }
        // Charsets are attached before the report is loaded, so an Error response or a later
        // permission refusal still carries them.
        response.setCharsets(charsetNames);

        Report report;
        try {
            report = mReportService.getReportData(input.getReportSurrogateId(), sessionKey.getGuid());
            String reportProjectPath = mCoreService.getProjectPath(
                    new ProjectKey(report.getProjectId()), sessionKey).getProjectPathString();
            // The view check is repeated on the project that owns the report, which may differ
            // from the requested path checked above.
            if (!mReportPermission.get(sessionKey, currentUserData, reportProjectPath)) {
                response.setResponseType(ReportsResponseType.InSufficientPermission);
                return response;
            }
            Map<String,String> columns = null;
            session.getHttpServletRequest();
            if(ReportType.Tracker.getValue().equals(report.getType())) {
                // The trackers parameter value is turned into an array of tracker ids, which
                // ExportDataUtil resolves into columns together with the export id.
                Object trackerParamValue = ReportHelper.getParameterValue(report.getParameters(), "trackers");
                String[] trackerIds = ReportHelper.convertListToArray(trackerParamValue);
                columns = ExportDataUtil.getTrackerColumns(sessionKey, session.getHttpServletRequest(),trackerIds,input.getExportId());
            } else if (ReportType.Task.getValue().equals(report.getType())) {
                columns = TaskFieldsUtil.getColumnMap(session.getHttpServletRequest(), true);
            }
            response.setAvailableColumns(columns);
            response.setResponseType(ReportsResponseType.Success);
        } catch (Exception e) {
            response.setResponseType(ReportsResponseType.Error);
        }
        return response;
    }
}
