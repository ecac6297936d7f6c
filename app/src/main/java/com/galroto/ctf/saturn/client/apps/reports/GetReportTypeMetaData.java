/*
 * Returns the form and chart configuration and the display titles for one report type within one
 * category, after checking create-report permission on the request's project path. The metadata is
 * looked up through ReportService by type, category and session GUID. Permission denial yields
 * InSufficientPermission, and an unknown type or category yields Error.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.report.service.ReportService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.reports.CreateReportPermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * A command that takes GetReportTypeMetaDataRequest and returns GetReportTypeMetaDataResponse.
 */
@Dependent
public class GetReportTypeMetaData implements Command<GetReportTypeMetaDataRequest, GetReportTypeMetaDataResponse> {
    
    @Inject
    private CreateReportPermission mReportPermission;
    
    @Inject
    private ReportService mReportService;

    @Override
    public Class<GetReportTypeMetaDataRequest> getInputClass() {
        return GetReportTypeMetaDataRequest.class;
    }

    @Override
    public GetReportTypeMetaDataResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            GetReportTypeMetaDataRequest request, Session session) {
        boolean hasCreateReportPermission = mReportPermission.get(sessionKey, currentUserData, request.getProjectPath());
        GetReportTypeMetaDataResponse response = new GetReportTypeMetaDataResponse();
        if(!hasCreateReportPermission) {
        	response.setResponseType(ReportsResponseType.InSufficientPermission);
            return response;	
        }
        // The lookup runs before any setter, so when it throws, the configuration and title fields
        // all stay null.
        try {
        	ReportTypeMetaData reportMetaData = mReportService.getReportTypeMetaData(request.getReportType(), request.getReportCategory(),
            		sessionKey.getGuid());
            response.setChartConfig(reportMetaData.getChartConfig());
            response.setFormConfig(reportMetaData.getFormConfig());
            response.setTypeTitle(reportMetaData.getReportType().getTitle());
            response.setCategoryTitle(reportMetaData.getReportCategory().getTitle());
            response.setResponseType(ReportsResponseType.Success);
		} catch (NoSuchObjectException e) {
			response.setResponseType(ReportsResponseType.Error);
		} 
        return response;
    }
}
