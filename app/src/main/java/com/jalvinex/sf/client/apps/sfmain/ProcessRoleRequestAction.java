/*
 * Approves or rejects the selected role requests for project admins, then returns to the admin
 * list's pending members tab. The admin permission check runs on every call, before anything else.
 * For each selected request ID, the request data is loaded first, then the approval or rejection
 * is made, and the message shows the role title and the requester's full name. Each failure for a
 * request becomes its own session message, except a non-requestable role during approval, which
 * only sets a flag that is passed to the next page as the roleNotRequestable parameter.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotRequestableException;
import com.jalvinex.sf.server.services.core.RoleRequestDO;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RequestKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to process selected role requests to be approved or rejected
 */
public class ProcessRoleRequestAction extends AbstractAction {

    /**
     * Process selected role requests for Approval or Rejection
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                             ActionForm actionForm,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
                                             throws RBACPermissionDeniedException {

        // Checked on every call, including calls where nothing was submitted.
        AccessControl.checkPermission( request, ProjectType.CATEGORY_ADMIN.ADMIN );

        // Set to true only when an approval hits a non-requestable role; it is passed on as the
        // string "true" or "false".
        boolean roleNotRequestable = false;

        // check if button submitted is invoked
        if (isSubmitted()) {
            //get names of role requests to be processed
            String[] selectedRoleRequests = ListSelectUtil.getSelectedItems(request);
            // The RBAC service is fetched once and reused for every selected request.
            RBACService rbac = ServiceUtil.getRBACService();

            if (getSubmittedValue().equals("Approve")) {
                // An empty selection runs no iterations and simply forwards to the admin list.
                for (String roleRequestId:selectedRoleRequests) {
                    // The same ID is used as a raw string to load the request data and as a
                    // RequestKey to approve it.
                    RequestKey roleRequestKey = new RequestKey(roleRequestId);
                    RoleRequestDO roleRequestData = null;
                    try {
                        // The data is loaded before approval so the message can still use the role
                        // title and requester name; if this lookup throws, approval is not
                        // attempted.
                        roleRequestData = rbac.getRoleRequestData(roleRequestId, new UserSessionKey[] {getSessionKey()});
                        rbac.approveRoleRequest(roleRequestKey,new UserSessionKey[] {getSessionKey()});
                        // Message arguments, in order: the role title, then the full name of the
                        // user who created the request.
                        String[] userRoleArr = {roleRequestData.getRoleTitle(), roleRequestData.getCreatedByFullName()};

                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.approved"
                                                 , userRoleArr);
                    }
                    catch (NoSuchObjectException e) {
                        // A missing object and a missing role (the RoleNotFoundException case
                        // below) both give the same "notfound" message.
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.role.notfound"
                                                 );

                    }
                    catch (InvalidUsernameException e) {
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.invalid.username"
                                                 );

                    }
                    catch (RoleNotFoundException e) {
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.role.notfound"
                                                 );

                    }
                    catch (InvalidRequestStateException e){
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.invalid.rolerequest"
                                                 );

                    }
                    catch (ObjectAlreadyExistsException e) {
                        // An object that already exists is reported with the same message as a
                        // request in an invalid state.
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.invalid.rolerequest"
                                                 );
                    }
                    catch (RoleNotRequestableException e) {
                        // No message is added here; however many requests hit this case, the user
                        // gets one flag on the forward.
                        roleNotRequestable = true;
                    }

                }
            }
            else if (getSubmittedValue().equals("Reject")) {
                // Rejection handles fewer exception types than approval, and it has no
                // non-requestable case.
                for (String roleRequestId:selectedRoleRequests) {
                    RequestKey roleRequestKey = new RequestKey(roleRequestId);
                    try {
                        // As in the approval path, the data is loaded first, so a failed lookup
                        // skips the rejection.
                        RoleRequestDO roleRequestData = rbac.getRoleRequestData(roleRequestId, new UserSessionKey[] {getSessionKey()});
                        rbac.rejectRoleRequest(roleRequestKey,new UserSessionKey[] {getSessionKey()});
                        String[] userRoleArr = {roleRequestData.getRoleTitle(), roleRequestData.getCreatedByFullName()};

                        // The rejection message takes the same arguments as the approval message:
                        // role title, then requester name.
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.rejected"
                                                 , userRoleArr);
                    }
                    catch (NoSuchObjectException e) {
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.role.notfound"
                                                 );

                    }
                    catch (InvalidUsernameException e) {
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.invalid.username"
                                                 );

                    }
                    catch (RoleNotFoundException e) {
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.role.notfound"
                                                 );

                    }
                    catch (InvalidRequestStateException e){
                        SessionMessages.addSessionMessage(request
                                                 , "rbac"
                                                 , "Role.request.invalid.rolerequest"
                                                 );

                    }
                }
            }
            else {
                // User has selected unrecognized option, just throw an error
                throw new SfSystemException();
            }

        }

        // forward action
        HashMap paramMap = new HashMap();
        // The admin list always opens on the "pendingMembers" tab, whether or not anything was
        // submitted.
        paramMap.put("selectedTab", "pendingMembers");
        // Lets the next page report a non-requestable role, because the approval loop added no
        // session message for it.
        paramMap.put("roleNotRequestable", String.valueOf(roleNotRequestable));
        return findForward(actionMapping, "admin_list", paramMap);
    }
}
