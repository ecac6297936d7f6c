/*
 * Returns the criteria form for one object type. The handler that StatisticsTypeHandler picks from
 * the request's object type produces a form-criteria string, which is stored in the response with
 * type Success. Unlike GetStatistics, this command uses no project path and no session key.
 */
package com.galroto.ctf.saturn.client.apps.statistics;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.statistics.common.StatisticsHandleException;
import com.galroto.ctf.saturn.client.apps.statistics.handlers.IStatisticsHandler;
import com.galroto.ctf.saturn.client.apps.statistics.handlers.StatisticsTypeHandler;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

/**
 * Command for getting the statistics form criteria for an object type
 *
 */
@Dependent
public class GetStatisticsForm implements Command<GetStatisticsRequest, GetStatisticsResponse>{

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
		try{
			IStatisticsHandler handler = StatisticsTypeHandler.getHandler(request.getObjectType());
			String formCriteria = handler.getStatsFormCriteria(session);
			response.setFormCriteria(formCriteria);
			response.setResponseType(StatisticsResponseType.Success);
			return response;
		} catch(StatisticsHandleException e){
			response.setResponseType(StatisticsResponseType.Error);
			return response;
		}		
	}  
}
