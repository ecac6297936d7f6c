/*
 * Answers a request for a team's open-by-priority chart. The team is loaded for its title, the
 * per-priority open counts are fetched from the chart service, and labels from ChartSummaryHelper
 * are attached to the response. The counts go into the result as {"openByPrio": {"counts":
 * [...]}}, one number per entry of TrackerConstants.PRIORITY_ARRAY.
 */
package com.galroto.ctf.saturn.client.apps.chart;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.chart.service.ChartService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.dataobject.chart.OpenByPriorityDataPoint;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.server.services.tracker.TrackerConstants;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Retrieves the open by priority chart's static data.
 *
 */
@Dependent
public class GetTeamSummaryOpenByPrioChartData implements
        Command<TeamSummaryChartDataRequest, TeamSummaryChartDataResponse> {

    private static final Logger smLogger = Logger.getLogger(GetTeamSummaryOpenByPrioChartData.class);

    @Inject
    private ChartService chartService;
    @Inject
    private TeamService teamService;
    @Inject
    private ChartSummaryHelper chartSummaryHelper;
    
    @Override
    public Class<TeamSummaryChartDataRequest> getInputClass() {
        return TeamSummaryChartDataRequest.class;
    }

    /**
     * The two caught exceptions are logged, and the response is still Success with an empty
     * counts array. Labels stay null if the failure happens before they are set.
     */
    @Override
    public TeamSummaryChartDataResponse execute(UserSessionKey sessionKey, 
            UserDO userData, TeamSummaryChartDataRequest request, Session session) {
        String teamId = request.getTeamId();
        ProjectPath projectPath = ProjectPath.fromMercury(request.getProjectPath());
        TeamSummaryChartDataResponse response = new TeamSummaryChartDataResponse();
        HttpServletRequest httpServletRequest = session.getHttpServletRequest();
        
        JSONObject data = new JSONObject();
        JSONArray counts = new JSONArray();
        List<OpenByPriorityDataPoint> countOfPriority = null;
        try {
            // The team is read first, so if that lookup fails, no chart data is fetched and no
            // labels are built.
            Team team = teamService.getTeamData(teamId, sessionKey.getGuid());
            countOfPriority = chartService.getTeamOpenByPriorityData(teamId, 
                    sessionKey.getGuid());
            JSONObject labels = chartSummaryHelper.getOpenByPriorityChartLabels(httpServletRequest,
                    projectPath.getProjectName(), team.getTitle(), true);
            response.setLabels(labels);

            // Counts are copied by index, one for each priority in PRIORITY_ARRAY, so the
            // service's list is read in that array's order. An empty list leaves counts empty
            // rather than filled with zeros.
            for (int i=0; i<TrackerConstants.PRIORITY_ARRAY.length; i++) {
                if (!countOfPriority.isEmpty()) {
                    counts.add(countOfPriority.get(i).getCount());
                }                
            }
        } catch (NoSuchObjectException e) {
            smLogger.warn("Team or chart data not found for team " + teamId, e);
        } catch (PermissionDeniedException e) {
            smLogger.warn("Permission denied reading chart data for team " + teamId, e);
        }

        // Built after the try block, so the result keeps the openByPrio.counts shape even when
        // counts is empty.
        JSONObject openByPrio = new JSONObject();
        openByPrio.put("counts", counts);
        data.put("openByPrio", openByPrio);
        response.setResult(data);
        response.setResponseType(TeamSummaryChartDataResponseType.Success);
        return response;
    }
}
