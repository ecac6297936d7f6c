package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to handle requests to create a new role.
 */
public class CreateRoleAction extends AbstractAction {

    /**
     * Handles request to create a new role.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
        throws InvalidPathException, RBACPermissionDeniedException {
        //
        // Value objects and locals
        //
        CreateRoleForm form = (CreateRoleForm) actionForm;
        RBACService rbac = ServiceUtil.getRBACService();
        boolean isProjectGroup = RequestUtil.isProjectGroup(request);

        //
        // Always check that the user is authorized to perform this action
        //
        checkPermission(request);

        //
        // Store values that are required by the presentation layer
        //
        request.setAttribute("isProjectGroup", Boolean.valueOf(isProjectGroup));

        //check if user has entered values for create role, or wants to create
        //based on original default role setting
        if (isSubmitted()) {

            // Any submitted request tries to create the role. A duplicate makes createRole throw
            // ObjectAlreadyExistsException, which sends the user back to the input page with a
            // global error and leaves nothing created.
            try {
                //
                // Attempt to create the role
                //
                RoleDO roleData = rbac.createRole(form.getTitle(),
                                                  getProjectPath(),
                                                  form.getDescription(),
                                                  form.isRequestable(),
                                                  new UserSessionKey[]{getSessionKey()});
                // The GUID string of the new role identifies it in the follow-up calls and in the
                // "roleid" forward parameter.
                String roleId = roleData.getId().getGuid();

                //
                // Update the blockRecurse flag and, for requestable roles,
                // the auto-grant flag.
                //
                try {
                    // The role already exists at this point. A RoleNotFoundException or
                    // RoleNotRequestableException from these updates is swallowed, so the success
                    // message and forward still happen with the flags possibly unset.
                    rbac.setBlockRecurse(roleId,
                                         form.isBlockRecurse(),
                                         new UserSessionKey[]{getSessionKey()});

                    // The auto-grant choice is applied only to requestable roles and is ignored
                    // otherwise.
                    if (form.isRequestable()) {
                        rbac.makeRoleAutoGranted(roleId,
                                                 getProjectKey(),
                                                 form.isAutoGrant(),
                                                 new UserSessionKey[] {getSessionKey()});
                    }
                }
                catch (RoleNotFoundException e) {
                    // log nothing
                }
                catch (RoleNotRequestableException e) {
                    // log nothing
                }

                //
                // Record a success message in the session
                //
                SessionMessages.addSessionMessage(request, "rbac", "role.created.success");

                //
                // Show the role details page by forwarding to the role details action
                //
                HashMap map = new HashMap();
                // The "success" forward gets the new role's id so the details page opens on this
                // role.
                map.put("roleid", roleId);
                return findForward(actionMapping, "success", map);
            }
            catch (ObjectAlreadyExistsException e) {
                //
                // Display an error message and redirect to the input page
                //
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                           new BundledActionMessage("errors.roleAlreadyExists", "rbac"));
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            }
        }
        else {
            //
            // Initialize the form using a settings that make sense
            //
            form.setBlockRecurse(true);

            //
            // Redirect to the jsp page
            //
            return findInputForward(actionMapping);
        }
    }

    //==========================================================================
    // Private Methods
    //==========================================================================

    //
    // Checks to see if the current user has permission to perform this action
    //
    private void checkPermission(HttpServletRequest request)
        throws RBACPermissionDeniedException {

        // Project groups require the group ADMIN permission and projects require
        // MANAGE_MEMBERSHIP. Because this check runs before createRole, a denial throws before any
        // role is created.
        if (RequestUtil.isProjectGroup(request)) {
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        }
        else {
            checkGeneralPermission(getProjectPath(), ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP);
        }
    }
}
