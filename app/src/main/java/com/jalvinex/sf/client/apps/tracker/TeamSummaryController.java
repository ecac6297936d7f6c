/*
 * Supplies the team summary view. It asks the team service for summary data points of the current
 * project, starting from the "team-root" team, gives each point a row id and exposes the
 * collection as the teamSummaryDataList request attribute.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.team.TeamSummaryDataPoint;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller that provides the team summary data.
 */
public class TeamSummaryController implements Controller {
    // ~ Methods
    // ////////////////////////////////////////////////////////////////
    /**
     * @see Controller#perform
     */
    @SuppressWarnings("rawtypes")
	public void perform(ComponentContext tileContext, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext)
            throws ServletException {
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        TeamService teamService = ServiceUtil.getTeamService();
        // If the project is invalid or permission is denied, the exception is swallowed and no
        // attribute is set, so the view gets no list.
        try {
            Collection<TeamSummaryDataPoint> listOfTeamSummary = teamService.
            getTeamsSummaryData(projectKey.getGuid(),"team-root", new String[] {userSessionKey.getGuid()});
            // The copy only provides index access. It holds the same point objects, so the row ids
            // are also visible through listOfTeamSummary.
            setRowIdToNodes(new ArrayList<TeamSummaryDataPoint>(listOfTeamSummary));      
            request.setAttribute("teamSummaryDataList", listOfTeamSummary);        	
        } catch (InvalidProjectException e) {
        } catch (PermissionDeniedException e) {
        }
    }
    /**
     * Numbers the points in the collection's iteration order: three points get row_0, row_1 and
     * row_2. An empty list sets nothing.
     */
    private void setRowIdToNodes(List<TeamSummaryDataPoint> nodesList){
    	for(int i=0;i<nodesList.size();i++){
    		TeamSummaryDataPoint childNode = nodesList.get(i);
    		childNode.setRowId("row_" + i);
    		
    	}
    }
}
