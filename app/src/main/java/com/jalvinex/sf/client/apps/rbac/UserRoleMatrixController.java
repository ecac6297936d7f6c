/*
 * Gathers what the user role matrix tile needs and places it on the request. This includes the
 * global, direct and inherited role lists, a paginated list of project members, and a map from
 * each member's username to the set of role ids that member holds in the project. The column count
 * is the total size of the three role lists. Services are looked up on each call, and nothing is
 * stored on the controller between requests.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for displaying Listing of Users and the Granted Roles on them.
 */
public class UserRoleMatrixController implements Controller {

    /**
     * Request attribute names under which perform() publishes its results for the page.
     */
    public final static String GLOBAL_ROLE_LIST = "globalRoleList";

    public final static String DIRECT_ROLE_LIST = "directRoleList";

    public final static String INHERITED_ROLE_LIST = "inheritedRoleList";

    public final static String MEMBER_LIST_PAGINATED = "memberPaginatedList";

    public final static String MEMBER_ROLE_MAP = "memberRoleMap";

    /**
     * List all users and their roles
     *
     * @param tileContext
     * @param request
     * @param response
     * @param servletContext
     * @exception ServletException
     * @exception IOException
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request,
                        HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException {

        RBACService rbac = ServiceUtil.getRBACService();
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);

        // Fetched as three separate lists, each published under its own attribute below.
        RoleList globalRoleList = rbac.listRolesByType("Global", new UserSessionKey[]{sessionKey});
        RoleList directRoleList = rbac.listRolesByProject(projectPath, false, new UserSessionKey[]{sessionKey});
        RoleList inheritedRoleList = rbac.listInheritedRolesByProject(projectPath, new UserSessionKey[]{sessionKey});

        ProjectMemberList memberList = null;
        try {
            memberList = getCoreService().getProjectMembers(projectKey, false, new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            // A missing project is turned into an unchecked system error instead of being reported
            // by this tile.
            throw new SfSystemException(e);
        }

        // Maps each username to a HashSet of the RoleKeys that member holds, built the same way
        // UserRoleMatrixAction builds its per-member sets when saving.
        Map userRoleMap = new HashMap();
        // With no member list the map stays empty.
        if (memberList != null) {
            for (int i = 0; i < memberList.size(); i++) {
                ProjectMemberRow member = (ProjectMemberRow) memberList.get(i);
                // One service call per member, so the cost grows with the member count.
                RoleList memberRoles = rbac.listRolesByUser(member.getUsername(), projectPath, new UserSessionKey[]{sessionKey});
                Collection roleCollection = new HashSet();
                for (int j = 0; j < memberRoles.size(); j++) {
                    roleCollection.add((((RoleRow) memberRoles.get(j)).getId()));
                }
                userRoleMap.put(member.getUsername(), roleCollection);
            }
        }
        request.setAttribute(GLOBAL_ROLE_LIST, globalRoleList);
        request.setAttribute(DIRECT_ROLE_LIST, directRoleList);
        request.setAttribute(INHERITED_ROLE_LIST, inheritedRoleList);
        // Total role columns; for example, 2 global, 3 direct and 1 inherited roles give 6.
        request.setAttribute("NO_OF_COLUMNS", new Integer(globalRoleList.size()
                + directRoleList.size() + inheritedRoleList.size()));

        // setting paginated member list
        DataListUtil.prepareDataList(request, "sfmain", MEMBER_LIST_PAGINATED, (DataList) memberList);
        request.setAttribute(MEMBER_ROLE_MAP, userRoleMap);
        request.setAttribute("projectPath", projectPath);
    }

    /**
     * @return core service
     */
    private CoreService getCoreService() {
        // Fetched from ServiceUtil on each call instead of being cached.
        return ServiceUtil.getCoreService();
    }
}
