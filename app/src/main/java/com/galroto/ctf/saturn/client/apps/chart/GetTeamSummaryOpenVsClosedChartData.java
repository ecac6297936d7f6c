/*
 * Answers a request for a team's open-versus-closed chart. Chart data is fetched before the team,
 * and the labels come from ChartSummaryHelper. The result holds two rows, each a label text and a
 * count: {"openVsClosed": [[totalOpen label, first count], [totalClosed label, second count]]}.
 * Success is set only at the end of the try block.
 */
package com.galroto.ctf.saturn.client.apps.chart;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.chart.service.ChartService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.dataobject.chart.OpenVsCloseDataPoint;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.team.service.TeamService;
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
 * Retrieves the open vs closed chart's static data.
 *
 */
@Dependent
public class GetTeamSummaryOpenVsClosedChartData implements
        Command<TeamSummaryChartDataRequest, TeamSummaryChartDataResponse> {

    private static final Logger smLogger = Logger.getLogger(GetTeamSummaryOpenVsClosedChartData.class);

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

    @Override
    public TeamSummaryChartDataResponse execute(UserSessionKey sessionKey, 
            UserDO userData, TeamSummaryChartDataRequest request, Session session) {
        TeamSummaryChartDataResponse response =  new TeamSummaryChartDataResponse();
        try {
            String teamId = request.getTeamId();
            // Below, the first data point is read as the open count and the second as the closed
            // count.
            List<OpenVsCloseDataPoint> openVsCloseData = chartService.
            getTeamOpenVsCloseData(teamId, sessionKey.getGuid());
            Team team = teamService.getTeamData(teamId, sessionKey.getGuid());
            HttpServletRequest httpServletRequest = session.getHttpServletRequest();
            ProjectPath projectPath = ProjectPath.fromMercury(request.getProjectPath());
            
            JSONObject labels = 
                chartSummaryHelper.getOpenVsClosedChartLabels(httpServletRequest, 
                        projectPath.getProjectName(), team.getTitle(), true);
            response.setLabels(labels);

            JSONArray result = new JSONArray();

            JSONArray open = new JSONArray();    
            // Row names are the localized totalOpen and totalClosed labels, so each row carries
            // the same text as the label set sent alongside it.
            open.add(labels.get("totalOpen"));
            open.add(openVsCloseData.get(0).getCount());
            result.add(open);
            
            JSONArray closed = new JSONArray();    
            closed.add(labels.get("totalClosed"));
            closed.add(openVsCloseData.get(1).getCount());
            result.add(closed);
            
            JSONObject data = new JSONObject();
            data.put("openVsClosed", result);
            response.setResult(data);
            response.setResponseType(TeamSummaryChartDataResponseType.Success);
        } catch (NoSuchObjectException e) {
            smLogger.warn("Team or chart data not found for team " + request.getTeamId(), e);
        } catch (PermissionDeniedException e) {
            smLogger.warn("Permission denied reading chart data for team " + request.getTeamId(), e);
        }

        return response;
    }
}
