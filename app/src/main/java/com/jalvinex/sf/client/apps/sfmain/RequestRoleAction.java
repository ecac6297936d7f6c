/*
 * Struts action behind the page where a logged-in user asks for a role in the current project. It
 * first refuses the page with the "404" forward in hosted mode or when joining projects is
 * restricted. It then requires a login and tells the page whether the user is a project admin. A
 * plain view, or a submission with any value other than "submit_request", goes to "create". A
 * "submit_request" with a role selected calls the RBAC service's requestRole for the current
 * project and session, records a success message and goes to "success".
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.CannotRequestRoleException;
import com.jalvinex.sf.server.services.access.rbac.DuplicateRoleRequestException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Allows a user to request a role in the current project.
 */

public class RequestRoleAction extends AbstractAction {
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
        throws InvalidUsernameException, RBACPermissionDeniedException, NoSuchObjectException,
            ObjectAlreadyExistsException, RoleNotFoundException, RoleNotRequestableException,
            CannotRequestRoleException, DuplicateRoleRequestException {

        request.getSession();
        // get config obj
        ConfigurationDO config = SfConfiguration.getConfiguration();
        
        // if mode is   hosted mode or restrictJoinProject flag is enable 
        if ((config.getIsHostedMode()) || (config.getRestrictJoinProject())) {
            // This check runs before requireUserLoggedIn, so in these modes even a visitor who is
            // not logged in gets the "404" forward, and no request attribute is set.
            return findForward(mapping, "404");
        }
    
        requireUserLoggedIn();
        // This is set on every path past the login check, including the plain view, so the page
        // can read isProjectAdmin whichever forward is taken.
        request.setAttribute("isProjectAdmin", Boolean.valueOf(isProjectAdmin(getProjectData())));

        // Get the services that will be needed.
        RBACService rbac = ServiceUtil.getRBACService();
        UserSessionKey sessionKey = getSessionKey();
        ActionForward forward;

        // This form can potentially be submitted, indicating the user clicked button to
        // request the role.
        if (isSubmitted()) {
        	
            // Any value other than "submit_request" falls through to the "create" forward without
            // touching the RBAC service.
            String submittedAction = getSubmittedValue();
            // Request the role because they user chose a role and clicked the button
            if ("submit_request".equals(submittedAction)) {
            	ActionErrors errors = new ActionErrors();
                // Only the first selected item is used below; if two roles are selected, for
                // example, the second is ignored. An absent or empty selection saves
                // error.no_role_selected against roleId and redisplays "create" without calling
                // the service.
                String[] selectList = ListSelectUtil.getSelectedItems(request);
                if (selectList==null || selectList.length == 0  ){
                    errors.add("roleId", new ActionMessage("error.no_role_selected"));
                    if (!errors.isEmpty()) {
                        clearSubmitted();
                        saveErrors(request, errors);
                        forward = findForward(mapping, "create");
                        return forward;
                    }
                }
                RoleKey roleKey = new RoleKey(selectList[0]);
                if (roleKey == null) {
                    forward = findForward(mapping, "create");
                    return forward;
                }
                // The session key is passed as a one-element array. Exceptions from this call,
                // such as DuplicateRoleRequestException or RoleNotRequestableException, are not
                // caught here. They leave protectedExecute through its throws clause, so no
                // success message is added.
                rbac.requestRole(roleKey, getProjectPath(), new UserSessionKey[] { sessionKey });
                
                // Add message to session to tell user his request succeeded.
                SessionMessages.addSessionMessage(request, "sfmain",
                        "request_role.message.success");
                clearSubmitted();
                forward = findForward(mapping, "success");
            }
            else {
                forward = findForward(mapping, "create");
            }

        }
        else {
            // The request is not an action, but just a page view request.
            forward = findForward(mapping, "create");
        }
        return forward;
    }

}
