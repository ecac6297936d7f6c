/*
 * Lists every report type the report service returns for the session, but only after the View
 * Report permission passes for the given project path. The command's input is just that path, so
 * getInputClass gives String.class to decode the request body. Each ReportType is copied into a
 * SimpleReportType that carries only id, image URL and title. The copies are gathered into a set
 * and returned with Success. A failed check returns InSufficientPermission and leaves the set
 * unset.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.server.report.domain.ReportType;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.ViewReportPermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetReportTypes implements Command<String, GetReportTypeResponse> {

    @Inject
    private ViewReportPermission mReportPermission;
    @Inject
    private ReportService mReportService;

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetReportTypeResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String projectPath, Session session) {
        GetReportTypeResponse response = new GetReportTypeResponse();
        boolean hasReportViewPermission = mReportPermission.get(sessionKey, currentUserData, projectPath);
        // Checked before any service call, so a caller without permission causes no report-type
        // lookup.
        if (!hasReportViewPermission) {
            response.setResponseType(ReportsResponseType.InSufficientPermission);
            return response;
        }
        // The report service takes the session GUID wrapped in a one-element array, the same form
        // every command here uses.
        Iterable<ReportType> reportTypes = mReportService.getAllReportTypes(new String[]{sessionKey.getGuid()});
        // A HashSet keeps no order, so the order the service returned the types in is lost.
        Set<SimpleReportType> reportTypeSet = new HashSet<>();
        for(ReportType reportType : reportTypes) {
            SimpleReportType mReportType = new SimpleReportType();
            mReportType.setId(reportType.getId());
            mReportType.setImageUrl(reportType.getImageUrl());
            mReportType.setTitle(reportType.getTitle());
            reportTypeSet.add(mReportType);
        }
        response.setReportType(reportTypeSet);
        response.setResponseType(ReportsResponseType.Success);
        return response;
    }
}
