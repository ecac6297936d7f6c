package com.galroto.ctf.saturn.client.apps.statistics.handlers;

import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.statistics.GetStatisticsRequest;
import com.galroto.ctf.saturn.client.apps.statistics.GetStatisticsResponse;
import com.galroto.ctf.saturn.client.apps.statistics.common.StatisticsHandleException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Each statistics handler must be implemented with using the interface.
 * This handler is used for receving statistics data based on entered request.
 */
public interface IStatisticsHandler {

    /**
     * Receive statistics data based on entered request
     *
     * @param request           entered request from the user
     * @param response          response for displaing information in GWT tool.
     * @param projectKey        current project key
     * @param sessionKey        current session key
     * @param userSession       user session
     *
     * @return filled response from the current statistics.
     *
     * @throws StatisticsHandleException
     *
     */
    GetStatisticsResponse getStatsChartData(GetStatisticsRequest request,
                                            GetStatisticsResponse response,
                                            ProjectKey projectKey,
                                            UserSessionKey sessionKey,
                                            Session userSession) throws StatisticsHandleException;

    /**
     * Building additional configuration criteria for form.
     *
     * @param userSession user session
     *
     * @return the filled configuration string.
     */
    String getStatsFormCriteria(Session userSession);
}
