/*
 * Returns the descriptive fields of one stored report without running or rendering it. The report
 * is loaded by surrogate id first, and its project id is turned into a path through CoreService
 * before any permission decision. On refusal the response carries only InSufficientPermission.
 * Otherwise populateSimpleReport copies the fields and Success is set. Lookup failures from either
 * service map to InValidReport.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.exceptions.InvalidReportException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.ViewReportPermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetSimpleReport implements Command<GetViewReportRequest, GetReportResponse> {


    @Inject
    private ReportService mReportService;

    @Inject
    private CoreService mCoreService;

    @Inject
    private ViewReportPermission mReportPermission;

    @Override
    public Class<GetViewReportRequest> getInputClass() {
        return GetViewReportRequest.class;
    }

    @Override
    public GetReportResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetViewReportRequest input, Session session) {
        GetReportResponse response = new GetReportResponse();
        try {
            Report report = mReportService.getReportData(input.getReportSurrogateId(), new String[]{sessionKey.getGuid()});
            // View Report permission is checked against the project that owns the report, and a
            // private report is returned only to its creator.
            String reportProjectPath = mCoreService.getProjectPath(
                    new ProjectKey(report.getProjectId()), sessionKey).getProjectPathString();
            // Either condition refuses: a Private report created by user 7 and requested by user 9
            // is rejected even when View Report permission passes; getAccessLevel must be non-null
            // here because equals is called on it.
            if (!mReportPermission.get(sessionKey, currentUserData, reportProjectPath)
                    || (report.getAccessLevel().equals("Private")
                            && currentUserData.getUserSurrogateId() != report.getCreatedById())) {
                response.setResponseType(ReportsResponseType.InSufficientPermission);
                return response;
            }
            response.setReport(populateSimpleReport(report));
            response.setResponseType(ReportsResponseType.Success);

        } catch (InvalidReportException | NoSuchObjectException e) {
            // Covers a surrogate id that matches no report and a project id that does not resolve;
            // both become the same response type, so the caller cannot tell which lookup failed.
            response.setResponseType(ReportsResponseType.InValidReport);
        }
        return response;
    }

    /**
     * Copies only descriptive fields; the surrogate id and created-by id are not carried into the
     * result.
     */
    private SimpleReport populateSimpleReport(Report report) {
        SimpleReport simpleReport = new SimpleReport();
        simpleReport.setTitle(report.getTitle());
        simpleReport.setDescription(report.getDescription());
        simpleReport.setReportType(report.getType());
        simpleReport.setReportCategory(report.getCategory());
        simpleReport.setAccessLevel(report.getAccessLevel());
        simpleReport.setProjectId(report.getProjectId());
        simpleReport.setVersion(report.getVersion());
        return simpleReport;
    }

}
