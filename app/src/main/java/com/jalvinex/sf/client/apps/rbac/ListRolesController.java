/*
 * Prepares a project's role listing tile. Which list to show comes from the "displayList" request
 * attribute: global roles, direct roles, or inherited roles for any other value. When no global
 * roles exist, a global request falls back to direct roles. The controller also sets a drop-down
 * flag whenever global roles or parent projects exist, then adds the selection and project
 * attributes and turns off filtering.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ListRolesController implements Controller {

    /**
     * @see org.apache.struts.tiles.Controller#perform(ComponentContext, HttpServletRequest, HttpServletResponse, ServletContext)
     */
    public void perform(ComponentContext tileContext,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        ServletContext servletContext)
        throws ServletException, IOException
    {
        RBACService rbac = ServiceUtil.getRBACService();
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        // The project key is resolved from the path because getPrimaryParents takes the project
        // guid.
        ProjectKey projKey = getCoreService().getProjectKey(projectPath, sessionKey);
        RoleList globalRolesList = rbac.listRolesByType("Global", sessionKey);
        // dropDown is set when either global roles or parent projects exist, and each case also
        // sets its own flag.
        if(globalRolesList.size() > 0 ){
            request.setAttribute("dropDown", "true");
            request.setAttribute("hasGlobalRoles", "true");
        }
        List parentProjectsList = getCoreService().getPrimaryParents(projKey.getGuid(), sessionKey);
        if(parentProjectsList.size() > 0) {
            request.setAttribute("dropDown", "true");
            request.setAttribute("hasAncestor", "true");
        }
        RoleList roleList = new RoleList();
        // The displayList attribute must already be set before perform runs, because equals is
        // called on it directly. It is written back so that the fallback below can overwrite it.
        String displayList  = (String)request.getAttribute(DISPLAY_LIST);
        request.setAttribute(DISPLAY_LIST, displayList);
        
        if(displayList.equals(GLOBAL_ROLES)) {
            if (globalRolesList.size() > 0) {
                roleList = globalRolesList;
            } else {
                // Example: displayList "global" with zero global roles switches the attribute to
                // "direct" and shows the project's direct roles.
                request.setAttribute(DISPLAY_LIST, DIRECT_ROLES);
                roleList = rbac.listRolesByProject(projectPath, false, sessionKey);
            }
        } else if(displayList.equals(DIRECT_ROLES)) {
            roleList = rbac.listRolesByProject(projectPath, false, sessionKey);
        } else {
            // Any value other than "global" or "direct" ends up here.
            roleList = rbac.listInheritedRolesByProject(projectPath, sessionKey);
        }
//      Set request parameters.
        DataListUtil.prepareDataList(request, "rbac", ROLE_LIST, (DataList) roleList);
        // These attributes tell the shared list page which action and module handle row selection.
        request.setAttribute("selectAction", "selectRoles");
        request.setAttribute("selectModule", "rbac");
        request.setAttribute("projectPath", projectPath);
        request.setAttribute("isProjectGroup", RequestUtil.isProjectGroup(request));
//     Disable filters
        FilterManager.disableFiltering(request);     
    }
    private CoreService getCoreService()
    {
        return ServiceUtil.getCoreService();
    }

    /**
     * The request parameter for the array of available roles in the project.
     */
    public static final String ROLE_LIST = "roleList";

    /**
     * The display values are declared as Object but hold strings, so the equals checks compare by
     * content.
     */
    private static final String DISPLAY_LIST =  "displayList";

    private static final Object DIRECT_ROLES = "direct";

    private static final Object GLOBAL_ROLES = "global";
}
