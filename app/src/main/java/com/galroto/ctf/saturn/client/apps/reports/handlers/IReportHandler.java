package com.galroto.ctf.saturn.client.apps.reports.handlers;

import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.CreateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.GetViewReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.PreviewReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportRequest;
import com.galroto.ctf.saturn.client.apps.reports.UpdateReportResponse;
import com.galroto.ctf.saturn.client.apps.reports.common.ReportHandleException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Interface to handle report validations during Preview, Create, Update. It also
 * handles the viewing of a report.
 */
public interface IReportHandler {
    
    /**
     * Populates the reportBean instance used to view the report. Uses the
     * stored parameters of a report to populate the report depending on the
     * report type
     * 
     * @param reportBean the GetViewReportResponse instance to populate
     * @param report the persistent report
     * @param reportedProjectId the current selected project id
     * @param session user session key
     * @param userSession SessionCache
     * @return the partially populated GetViewReportResponse instance
     * 
     * @throws ReportHandleException If the report handling fails
     */
    GetViewReportResponse
        handleViewReport(GetViewReportResponse reportBean,
                         Report report,
                         ProjectKey reportedProjectId,
                         UserSessionKey session,
                         Session userSession) throws ReportHandleException;

    /**
     * Populates the reportBean instance used for the report preview. Uses the
     * parameters passed in the PreviewReportRequest instance.
     * 
     * @param request the PreviewReportRequest instance with the report
     *        parameters
     * @param response PreviewReportResponse instance
     * @param reportTypeData The reportTypeData instance for the current report
     *        type
     * @param reportedProjectId the project id selected by the user
     * @param session user session key
     * @param userSession SessionCache
     * @return the partially populated PreviewReportResponse instance
     * 
     * @throws ReportHandleException If the report handling fails
     */
    PreviewReportResponse
        handlePreViewReport(PreviewReportRequest request,
                            PreviewReportResponse reportBean,
                            ReportTypeMetaData reportTypeData,
                            ProjectKey reportedProjectId,
                            UserSessionKey session,
                            Session userSession) throws ReportHandleException;

    /**
     * Validator method for the create operation
     * 
     * @param userSession user session key
     * @param request The CreateReportRequest instance
     * @param response The CreateReportResponse instance
     * @return false if validations fail
     */
    boolean validateCreateRequest(UserSessionKey userSession,
                                  CreateReportRequest request,
                                  CreateReportResponse response);

    /**
     * Validator method for the preview operation
     * 
     * @param request The PreviewReportRequest instance
     * @param response The PreviewReportResponse instance
     * @return false if validations fail
     */
    boolean validatePreviewRequest(PreviewReportRequest request,
                                   PreviewReportResponse response);

    /**
     * Validator method for the update operation
     * 
     * @param userSession user session key
     * @param request The UpdateReportRequest instance
     * @param response The UpdateReportResponse instance
     * @return false if validations fail
     */
    boolean validateUpdateRequest(UserSessionKey userSession,
                                  UpdateReportRequest request,
                                  UpdateReportResponse response);
}
