/*
 * Handles the create-global-role page. A plain visit checks the block-recurse box and shows the
 * input page. A submission creates the role through the RBAC service, applies the block-recurse
 * flag to the new role's id, and forwards to success with that id. A duplicate role sends the user
 * back to the input page with an error.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action which creates a global role.
 *
 *
 */
public class CreateGlobalRoleAction extends AbstractAction {

    private static final Logger smLogger = Logger.getLogger(CreateGlobalRoleAction.class);

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                          HttpServletResponse response)
        throws InvalidPathException, RBACPermissionDeniedException {

        // Runs before any form work, so a caller without the permission gets
        // RBACPermissionDeniedException and nothing is created.
        checkGeneralSiteWidePermission(RoleType.CATEGORY_CREATE.CREATE);

        CreateSiteWideRoleForm form = (CreateSiteWideRoleForm)actionForm;

        RBACService rbac = ServiceUtil.getRBACService();

        HashMap parameters = new HashMap();
        if (isSubmitted()) {
            try {
                RoleDO roleData = rbac.createGlobalRole(form.getTitle(), form.getDescription(), form.isRequestable(),
                    new UserSessionKey[] {getSessionKey()});
                try {
                    // Block recursion is a second call made after the role exists, since it needs
                    // the new role's guid; if the role is not found here the error is only logged
                    // and the page still reports success.
                    rbac.setBlockRecurse(roleData.getId().getGuid(), form.isBlockRecurse(), new UserSessionKey[] {getSessionKey()});
                } catch (RoleNotFoundException e) {
                    smLogger.error(e.getMessage(), e);
                }

                SessionMessages.addSessionMessage(request, "sfmain", "role.global.created.success");

                // The guid travels as the roleid parameter of the success forward, and roleType
                // marks the request as a global-role creation.
                parameters.put("roleid", roleData.getId().getGuid());
                request.setAttribute("roleType", "Global");
                return findForward(actionMapping, "success", parameters);
            } catch (ObjectAlreadyExistsException e) {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new BundledActionMessage("errors.roleAlreadyExists", "rbac"));
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            }
        }

        // Reached only when the form was not submitted, so a fresh page starts with block
        // recursion turned on.
        form.setBlockRecurse(true);

        return findInputForward(actionMapping);
    }
}
