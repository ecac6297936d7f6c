package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.common.team.TeamDataConverter;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.team.TeamList;
import com.jalvinex.sf.server.services.team.TeamRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller that renders the team navigation tree.
 */
public class TeamNavController implements Controller {
    //~ Methods ////////////////////////////////////////////////////////////////
    /**
     * @see Controller#perform
     */
    @SuppressWarnings("rawtypes")
    public void perform(ComponentContext tileContext, HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext) throws ServletException {
        // Session and project are read from the request here so that populateTeams, being static,
        // can also be called with keys obtained elsewhere.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        populateTeams(request, sessionKey, projectKey);
    }

    /**
     * Renders team list
     * 
     * @param request
     * @param sessionKey
     * @param projectKey
     */
    public static void populateTeams(HttpServletRequest request, UserSessionKey sessionKey,
                                     ProjectKey projectKey) {
        TeamList<TeamRow> teamRowList = null;
        ProjectPath projectPath = RequestUtil.getProjectPath(request);

        // The plain string goes to the projectPathVal attribute, while the ProjectPath object
        // itself is concatenated into the selected-team URL below.
        String projectPathString = projectPath.getProjectPathString();
        try {
            TeamService teamService = ServiceUtil.getTeamService();
            Iterable<Team> teamList = teamService.getTeams(projectKey.getGuid(),
                    new String[] {sessionKey.getGuid()});

            // convert collection of teams in teamservice to collection of teams
            // in tracker
            teamRowList = TeamDataConverter.convertToTeamList(teamList);
            // The virtual root row goes in at index 0 so that it heads the list handed to the tree
            // builder. The real teams follow in converter order.
            TeamRow virtualRootTeam = TeamUtil.getRootTeamRow(request);
            teamRowList.add(0, virtualRootTeam);

            // Build a dynamic tree object, we only need the HTML from here
            String treeId = "assignTeamTree_" + projectKey.getGuid();
            String action = "/do/viewTeam";

            String teamId = request.getParameter("teamId");
            // A missing or empty teamId selects the root node "team-root", which shows all teams.
            if (StringUtil.isEmpty(teamId)) {
                // default to show all teams
                teamId = "team-root";
            }

            // append project path and teamId as query string
            String selectedTeamRelativeUrl = request.getContextPath() + "/teams"
                    + action + "/" + projectPath + "?" + TeamUtil.buildTeamQueryString(teamId);


            DynamicTree tree = TreeUtil.getDynamicTeamTree(request, treeId, "team", teamRowList,
                    "teams", action, null, true, true, false, true, true);
            // The opened-node set is filled in place from the cookie, so nodes the user expanded
            // stay open. This must happen before getHtml renders the tree.
            Set openedNodes = tree.getOpenedNodes();
            TreeUtil.getExpandedNodesFromCookie(request, tree.getTreeId(), openedNodes);

            // Tells the tree to open and select the team node. This will
            // highlight the node and make sure it is in view.
            tree.openSelectedNode(teamId);

            String html = tree.getHtml(selectedTeamRelativeUrl);

            request.setAttribute("teamTree", html);
            request.setAttribute("projectPathVal", projectPathString);
            
            request.setAttribute("selectedTeamId", teamId);
        }
        catch (Exception e) {

            // Any failure here, including one in tree building, reaches the caller as
            // SfSystemException.
            throw new SfSystemException(e);
        }
    }
}
