/*
 * Tiles controller that fills the role list for the roles admin page. It reads the displayList
 * request attribute and asks the RBAC service for either Site or Global roles on behalf of the
 * current session. The result is registered as the roleList data list. It also records which type
 * was shown in roleType, sets the select action and the projects branch path, and turns filtering
 * off.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * <code>ListSiteWideRolesController</code> Controller for the list of site-wide or global roles.
 *@see com.jalvinex.sf.server.types.RoleType
 */
public class ListSiteWideRolesController implements Controller {

    /**
     * Tiles attribute for list of roles.
     */
    public static final String ROLE_LIST = "roleList";
    /**
     * Compared by value with the displayList attribute; ListRolesAdminAction stores the same
     * "site" token there under the same key.
     */
    private static final Object SITE_WIDE_ROLES;
    private static final String DISPLAY_LIST = "displayList";
    static {
        SITE_WIDE_ROLES = "site";        
    }
    /* (non-Javadoc)
     * @see org.apache.struts.tiles.Controller#perform(org.apache.struts.tiles.ComponentContext,
     * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.ServletContext)
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {

        RBACService rbac = ServiceUtil.getRBACService();

        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);

        RoleList roleList = null;
        
        // The attribute must already be present as a String. Any value other than "site", e.g.
        // "Global", takes the global branch.
        String displayList= (String)request.getAttribute(DISPLAY_LIST);

        if (displayList.equals(SITE_WIDE_ROLES)){
            request.setAttribute("roleType", SITE_WIDE_ROLES);
            // The view receives the lowercase "site" in roleType, while the service is queried
            // with "Site".
            roleList = rbac.listRolesByType("Site",new UserSessionKey[] {sessionKey});
        }else{
            request.setAttribute("roleType", "Global");
            roleList = rbac.listRolesByType("Global", new UserSessionKey[] {sessionKey});
        }
            DataListUtil.prepareDataList(request, "rbac", ROLE_LIST, (DataList) roleList);

        // Prepare the select action attribute
        request.setAttribute("selectAction", "selectRoles");
        request.setAttribute("projectPath", ProjectPath.PROJECTS_BRANCH);

        // Filtering is not used on this page
        FilterManager.disableFiltering(request);
    }
}
