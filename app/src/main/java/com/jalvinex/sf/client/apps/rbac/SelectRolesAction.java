/*
 * Handles a submit from a role listing where one or more roles were ticked. An edit submit
 * forwards to the edit page for the first ticked role, and a delete submit checks permissions and
 * then deletes every ticked role. Any other submit either forwards to the user membership page or
 * fails. Selected role ids come from ListSelectUtil, while the submit mode and project path come
 * from AbstractAction state. Deletions end with a success message in the session, and every path
 * that neither forwards nor throws redirects back to the submitting listing page.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to perform any of the operations: "Edit/Delete" on the
 * selected Roles from the global roles listing or project roles listing.
 */
public class SelectRolesAction extends AbstractAction {
    /**
     * Submit values compared against getSubmittedValue(); only DELETE reaches the deletion
     * branches and only EDIT reaches the edit forward.
     */
    public static final String DELETE = "delete";
    public static final String EDIT = "edit";

    /**
     * Main method. Called by the web container to process the request.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, RoleNotFoundException, NoSuchObjectException {
        RBACService rbac = ServiceUtil.getRBACService();

        String submitMode = getSubmittedValue();
        // Ids of the ticked roles; when none are ticked the whole block is skipped and the request
        // just returns to the listing, even after a submit.
        String[] roleNames = ListSelectUtil.getSelectedItems(request);
        // This method is called when an operation is performed on the selected
        // roles. CASE: User has hit the submit button.
        if (isSubmitted() && roleNames.length > 0) {
            // Read before branching so the user membership forward and the post-delete request
            // both carry the same list selector.
            String displayList = request.getParameter("displayList");
            boolean isProjectGroup = RequestUtil.isProjectGroup(request);

            if (!submitMode.equals(DELETE)) {
                if (submitMode.equals(EDIT)) {
                    // Only the first ticked role is edited; with three roles ticked, roleNames[0]
                    // alone is passed on and the other two are ignored.
                    String roleId = roleNames[0];
                    RoleKey roleKey = new RoleKey(roleId);
                    if (isProjectGroup) {
                        // In a project group, role edits are gated by the group admin permission
                        // instead of the per-role edit check.
                        checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
                    } else {
                        checkPermissionBasedOnProjectOrSiteWide(request, getProjectPath(), RoleType.CATEGORY_EDIT.EDIT, roleKey);
                    }
                    HashMap parameters = new HashMap();
                    parameters.put("roleid", roleId);
                    // The role id travels as the roleid parameter of the edit forward.
                    return findForward(mapping, EDIT, parameters);
                } else if ((displayList.equals("global") || displayList.equals("inherited")
                        || displayList.equals("direct")) &&
                        (!submitMode.equals(DELETE) || !submitMode.equals(EDIT))) {
                    // pass on parameter to UserMembership Page.
                    request.setAttribute("displayList", displayList);
                    return findForward(mapping, "userMembership");
                } else {
                    // Reached when the mode is neither delete nor edit and displayList is not one
                    // of the three known values.
                    throw new SfSystemException();
                }
            }
            // check here if we are working at site wide level
            else if (!getProjectPath().equals(ProjectPath.PROJECTS_BRANCH)) {
                if (isProjectGroup) {
                    checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
                }
                // check if all the permissions are satisfied for performing this operation.
                for (int i = 0; i < roleNames.length; i++) {
                    String roleId = roleNames[i];
                    RoleKey roleKey = new RoleKey(roleId);
                    if (!isProjectGroup) {
                        // Each role is checked and then deleted in turn, so a denial on a later
                        // role throws after earlier roles in the array are already deleted.
                        AccessControl.checkPermission(request, getProjectPath(), RoleType.CATEGORY_DELETE.DELETE, roleKey);
                    }
                    rbac.deleteRole(roleKey, new UserSessionKey[]{getSessionKey()});
                }
            } else {
                // One site-wide delete permission covers every selected role, so no per-role check
                // is made here.
                checkGeneralSiteWidePermission(RoleType.CATEGORY_DELETE.DELETE);
                for (int i = 0; i < roleNames.length; i++) {
                    String roleId = roleNames[i];
                    RoleKey roleKey = new RoleKey(roleId);
                    rbac.deleteRole(roleKey, new UserSessionKey[]{getSessionKey()});
                }
            }
            // Add a message to the web session.
            SessionMessages.addSessionMessage(
                    request, "rbac", "delete_role.message.success",
                    new Integer(roleNames.length));
            // Set after deletion so the request carries the same displayList value it arrived
            // with.
            request.setAttribute("displayList", displayList);
        }

        // by default return back to the listing page.
        String returnUrl = ListSelectUtil.getSubmitterURL(request);
        // Reached after a successful delete, or when nothing was submitted or selected.
        return findURL(returnUrl);
    }
}
