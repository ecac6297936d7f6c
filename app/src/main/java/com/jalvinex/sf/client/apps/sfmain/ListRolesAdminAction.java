package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.RoleType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Account role administration page.
 * <p>
 * The following tiles attributes are set.
 * <ul>
 * <li>"displayList" - the role list being displayed: either Global or Site-wide</li>
 * </ul>
 * 
 *@see com.jalvinex.sf.server.types.RoleType
 */
public class ListRolesAdminAction extends AbstractAction {

    /**
     * Display type value to indicate list of site-wide roles to be displayed.
     */
    private static final Object SITE_WIDE_ROLES;
    /**
     * This request attribute key must match the one ListSiteWideRolesController reads.
     */
    private static final String DISPLAY_LIST = "displayList";
    static {
        // This is the display value compared by equals in ListSiteWideRolesController. The role
        // service itself is queried with the type "Site".
        SITE_WIDE_ROLES = "site";        
    }

    /* (non-Javadoc)
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    	@Override
    	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, 
    			HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
    		checkGeneralSiteWidePermission(RoleType.CATEGORY_VIEW.LIST);

            // permissions for delete, edit, and create
     AccessControl.populatePermissionMapWithSiteWideCluster(request, RoleType.CATEGORY_DELETE.DELETE);
            // Each call adds one site-wide permission to the request's permission map for the
            // page's edit and create controls.
            AccessControl.populatePermissionMapWithSiteWideCluster(request, RoleType.CATEGORY_EDIT.EDIT);
            AccessControl.populatePermissionMapWithSiteWideCluster(request, RoleType.CATEGORY_CREATE.CREATE);
    		// Check which tab we are viewing and set up the list accordingly
    		String selectedTab =  request.getParameter("selectedTab");
             // A missing or empty tab, or one containing siteWideRoles, shows site-wide roles.
             // siteWideRoles is checked first, so it wins if both names appear. Any other value
             // that lacks globalRoles leaves displayList unset.
             if(StringUtil.isEmpty(selectedTab) || selectedTab.contains("siteWideRoles"))   
              request.setAttribute(DISPLAY_LIST,SITE_WIDE_ROLES);
                else if (selectedTab.contains("globalRoles"))
                    request.setAttribute(DISPLAY_LIST, "Global");   
                
                return  findForward(actionMapping, "listRoles");
    }
}
