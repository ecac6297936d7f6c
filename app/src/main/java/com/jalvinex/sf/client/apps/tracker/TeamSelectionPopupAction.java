/*
 * Builds the team selection pop-up. It first checks tracker view permission on the project's
 * tracker application folder, then loads the caller's teams for the project, adds the virtual root
 * team at the top and renders them as a dynamic tree whose HTML goes into the "output" request
 * attribute. The form fields and the selected-node URL are read from request attributes
 * (selectedTeamId, isNoneSelected, teamRedirectUrl) after TeamUtil.populateTeamDataFromDB has run
 * with the requested team, so that call must stay ahead of them. Request attributes such as
 * identifier, isNoneAllowed and field_row pass pop-up options to the view, and the input forward
 * is returned.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.common.team.TeamDataConverter;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.team.TeamList;
import com.jalvinex.sf.server.services.team.TeamRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * The action handles the Team selection pop up. The team hierarchy is generated in a dynamic tree view.
 */
public class TeamSelectionPopupAction extends AbstractAction {

    /**
     * @see AbstractAction#protectedExecute
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                HttpServletRequest request, HttpServletResponse response) throws NoSuchObjectException,
                RBACPermissionDeniedException {
        DynaActionForm popupForm = (DynaActionForm) actionForm;

        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        ProjectKey projKey = getProjectKey();
        FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(projectPath);
        // Throws before any team lookup when the user lacks view permission on the tracker
        // application folder; the method declares RBACPermissionDeniedException for this case.
        AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolderPath);
        
        TeamList<TeamRow> teamDataList = null;
        // convert collection of teams in teamservice to collection of teams in tracker
        try {
        	
		TeamService teamService = ServiceUtil.getTeamService();
		Iterable<Team> teamList = teamService.getTeams(projKey.getGuid(), new String[] { sessionKey.getGuid() });
		teamDataList = TeamDataConverter.convertToTeamList(teamList);
        }
        catch (Exception e){
        	// Any failure while loading or converting teams leaves an empty list, so the tree
        	// still renders with only the virtual root team that is added further down.
        	teamDataList = new TeamList<TeamRow>();
        }
        // A submit that reaches this action is treated as a bad selection: the tracker message
        // team_popup.badSelection.error is queued in the session and the pop-up is shown again.
        if (isSubmitted()) {
            SessionMessages.addSessionMessage(request, "tracker", "team_popup.badSelection.error");
         }

        String selectedTeamId = request.getParameter("teamId");        
        TeamService teamService = null;
        teamService = com.jalvinex.sf.server.services.ServiceUtil.getTeamService();
        Iterable<Team> teamList = null;
        try {
        	teamList = teamService.getTeams(
        		RequestUtil.getProjectKey(request).getGuid(),
        		new String [] {sessionKey.getGuid()});
        } catch(InvalidProjectException ipe) {
        } catch (PermissionDeniedException pde) {   	
        }
        
        // A missing or empty teamId parameter passes a null key; otherwise the raw id is wrapped
        // as a TeamKey.
        TeamKey teamKey = StringUtil.isEmpty(selectedTeamId) ? null : new TeamKey(selectedTeamId);
        TeamUtil.populateTeamDataFromDB(request, teamKey, getProjectPath().getProjectPathString(),
                teamList, sessionKey.getGuid());
            
        request.setAttribute("unassignedTeamRedirectUrl", projectPath.getPathString());
        
        String treeId = "assignTeamTree_" + getProjectKey().getGuid();
        String action = "/do/" + RequestUtil.getInputAction(request);
        
        TeamRow virtualRootTeam = TeamUtil.getRootTeamRow(request);
        // Index 0 makes the virtual root the first row and so the top node of the tree. It is
        // added after the fetch, so the empty-list fallback also gets it.
        teamDataList.add(0, virtualRootTeam);
        
        String params = null;
        String identifier = request.getParameter("identifier");
        
        // With an identifier, it is passed on both as a request attribute and as the tree's extra
        // query string "identifier=<value>", isNoneAllowed is false and the team instruction is
        // hidden. Without one, params stays null and isNoneAllowed is true.
        if (!StringUtils.isEmpty(identifier)) {
        	request.setAttribute("identifier", identifier);
        	params = "identifier=" + identifier;
        	request.setAttribute("isNoneAllowed", false);
        	request.setAttribute("hideTeamInstruction", true);
        }
        else {
        	request.setAttribute("isNoneAllowed", true);
        }
        
        DynamicTree tree = TreeUtil.getDynamicTeamTree(request, treeId, "team", teamDataList,
                "tracker", action, params, true, true, true, true, false);
        // Node ids saved in the tree's cookie are added to the tree's opened-node set, so branches
        // the user expanded before stay open.
        Set openedNodes = tree.getOpenedNodes();
        TreeUtil.getExpandedNodesFromCookie(request, tree.getTreeId(), openedNodes);

        popupForm.set("isNoneSelected",
                (Boolean) request.getAttribute("isNoneSelected"));
        popupForm.set("selectedTeamId", (String) request.getAttribute("selectedTeamId"));
        String selectedTeamRedirectUrl = (String) request.getAttribute("teamRedirectUrl");
        // Traced through the concatenation: context path /sf, input action /do/pick and redirect
        // value p/x give /sf/tracker/do/pick/p/x.
        String selectedTeamRelativeUrl = request.getContextPath() + "/tracker" + action + "/"
                + selectedTeamRedirectUrl;
        
        // Opens and selects the requested team node. This runs after the cookie state has been
        // merged into the opened set.
        tree.openSelectedNode(selectedTeamId);
        
        String html = tree.getHtml(selectedTeamRelativeUrl);
        request.setAttribute("output", html);
        
        // The field_row parameter wins. When it is missing or empty, an existing request attribute
        // is used instead, and the result is always written back so the view reads a single
        // attribute.
        String multipleTeamPopupParameter = request.getParameter("field_row");
        if(multipleTeamPopupParameter == null || multipleTeamPopupParameter.isEmpty())
        	multipleTeamPopupParameter = (String) request.getAttribute("field_row");
        request.setAttribute("field_row", multipleTeamPopupParameter);
        
        return findInputForward(actionMapping);
    }

    /**
     * @see AbstractAction#isHistoryEnabledAction()
     */
    @Override
    protected boolean isHistoryEnabledAction() {
        // Opts this action into the history handling of AbstractAction.
        return true;
    }

}
