/*
 * Serves a chart-data request for one object type. It resolves the optional project path to a
 * project key through CoreService, asks StatisticsTypeHandler for the handler that matches the
 * request's object type, and lets that handler fill the response. The response type is set to
 * Success after the handler returns, or to Error when a StatisticsHandleException is thrown.
 */
package com.galroto.ctf.saturn.client.apps.statistics;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.statistics.common.StatisticsHandleException;
import com.galroto.ctf.saturn.client.apps.statistics.handlers.IStatisticsHandler;
import com.galroto.ctf.saturn.client.apps.statistics.handlers.StatisticsTypeHandler;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Command for getting statistics chart data for an object type
 *
 */
@Dependent
public class GetStatistics implements Command<GetStatisticsRequest, GetStatisticsResponse>{

	@Inject
	private CoreService  coreService;


	/**
	 * return the input parameter class for this command.
	 * @return GetStatisticsRequest class
	 */ 
	@Override
	public Class<GetStatisticsRequest> getInputClass() {
		return GetStatisticsRequest.class;
	} 


	@Override
	public GetStatisticsResponse execute(UserSessionKey sessionKey, UserDO currentUserData, 
			GetStatisticsRequest request, Session session){
		GetStatisticsResponse response = new GetStatisticsResponse();
		// Stays null when the request carries no project path, and is passed to the handler as it
		// is in that case.
		ProjectKey projectKey = null;
		if(!StringUtil.isEmpty(request.getProjectPath())){
			// This lookup sits outside the try block, so any exception from it propagates instead
			// of becoming an Error response.
			projectKey = coreService.getProjectKey(ProjectPath.fromMercury(request.getProjectPath()), sessionKey);
		} 
		try{
			IStatisticsHandler handler = StatisticsTypeHandler.getHandler(request.getObjectType());
			handler.getStatsChartData(request, response, projectKey, sessionKey, session);
			response.setResponseType(StatisticsResponseType.Success);
		} catch(StatisticsHandleException e){
			response.setResponseType(StatisticsResponseType.Error);
		}
		return response; 
	}  
}
