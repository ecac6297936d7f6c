/*
 * Handles a request to delete several reports from a project. It first checks the project's delete
 * permission. It then passes the surrogate ids and the project path string to
 * ReportService.deleteReports. The service's checked exceptions are mapped onto
 * DeleteReportsResponseType values.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.DeleteReportPermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DeleteReports implements Command<DeleteReportsRequest, DeleteReportsResponse> {

    @Inject
    private ReportService reportService;

    @Inject
    private DeleteReportPermission mdeleteReportPermission;

    @Override
    public Class<DeleteReportsRequest> getInputClass() {
        return DeleteReportsRequest.class;
    }

    @Override
    public DeleteReportsResponse execute(UserSessionKey sessionKey, UserDO currentUserData, DeleteReportsRequest request, Session session) {

        // The permission is checked against the project path string taken from the request, before
        // any report is touched.
        boolean hasDeleteReportPermission =
            mdeleteReportPermission.get(sessionKey, currentUserData, request.getProjectPath());

        DeleteReportsResponse response = new DeleteReportsResponse();

        if (!hasDeleteReportPermission) {
            response.setResponseType(DeleteReportsResponseType.PermissionDenied);
            return response;
        }

        try {
            // The call runs with the caller's session GUID. A PermissionDeniedException from the
            // service ends in the same PermissionDenied type as the pre-check above, so callers
            // cannot tell which step refused.
            reportService.deleteReports(
                    request.getReportSurrogateIds(), request.getProjectPath(),
                    new String[] { sessionKey.getGuid() });

            response.setResponseType(DeleteReportsResponseType.ReportsDeletedOk);
        } catch (NoSuchObjectException e) {
            // NoSuchObjectException, such as for an unknown project or report, gives the generic
            // Error type.
            response.setResponseType(DeleteReportsResponseType.Error);
        } catch (PermissionDeniedException e) {
            response.setResponseType(DeleteReportsResponseType.PermissionDenied);
        }

        return response;
    }
}
