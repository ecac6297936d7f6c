/*
 * Creates a site-wide role from the form's title and description and then applies the form's
 * block-recurse flag to the new role. A first visit only sets block-recurse on and shows the input
 * page. A successful submit leaves a session message and forwards to "success" with the new role's
 * guid. A duplicate role puts an error on the input page instead.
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
 * CreateSiteWideRole Action Class
 */
public class CreateSiteWideRoleAction
    extends AbstractAction
{
    private static final Logger smLogger = Logger.getLogger(CreateSiteWideRoleAction.class);


    public ActionForward protectedExecute(ActionMapping actionMapping,
                                             ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response)
        throws InvalidPathException, RBACPermissionDeniedException
    {
        // The permission check runs before the form is read, for both plain visits and submits.
        checkGeneralSiteWidePermission(RoleType.CATEGORY_CREATE.CREATE);
        CreateSiteWideRoleForm form = (CreateSiteWideRoleForm) actionForm;
        RBACService rbac = ServiceUtil.getRBACService();
        HashMap map = new HashMap();

        if (isSubmitted())
        {
            try {
                // The duplicate case handled below is raised here, before any flag is set.
                RoleDO roleData = rbac.createSiteWideRole(form.getTitle(), form.getDescription(), new UserSessionKey[]{getSessionKey()});
                
                try {
					// The flag is set in a second call, using the new role's guid. If this call
					// cannot find the role, the error is only logged and the role is still
					// reported as created.
					rbac.setBlockRecurse(roleData.getId().getGuid(),
							form.isBlockRecurse(),
							new UserSessionKey[] {getSessionKey()});
				} catch (RoleNotFoundException e) {
                	smLogger.error(e.getMessage(), e);
				}
                
                SessionMessages.addSessionMessage(request, "sfmain", "role.sitewide.created.success");
                // The guid is passed as "roleid" with the success forward, together with a site
                // role type on the request.
                map.put("roleid", roleData.getId().getGuid());
                request.setAttribute("roleType", "site");
                return findForward(actionMapping, "success", map);
            }
            catch (ObjectAlreadyExistsException e)
            {
                ActionErrors errors = new ActionErrors();
                errors.add(
                    ActionErrors.GLOBAL_MESSAGE,
                    new BundledActionMessage("errors.roleAlreadyExists", "rbac"));
                saveErrors(request, errors);
                return findInputForward(actionMapping);
            }
        }

        // Not Submitted
        // Set default values
        form.setBlockRecurse(true);

        return findInputForward(actionMapping);
    }
}
