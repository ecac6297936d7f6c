/*
 * Approves or rejects project membership requests for the current project, then forwards to either
 * the user's own page or the admin member list. A submission first requires project admin
 * permission. If no list rows are selected, the action works on the single username stored in the
 * session, and then only for the "Update" button, using the approve/reject radio value from the
 * form. If rows are selected, each selected user is handled in turn by the "Approve" or "Reject"
 * button. A failure for one user becomes a session message naming that user, and processing moves
 * on to the next user.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to allow a member of project to approve or reject
 * membership requests
 */
public class ProcessProjectMembershipRequestAction extends AbstractAction {

    /* constants */
    public static final String RESPOND_WITHCOMMENT = "respond";
    /**
     * Radio value, compared with form.getProjectRequest() only in the single-user "Update" path;
     * this one approves the request.
     */
    public static final String RADIO_APPROVE_REQUEST = "approveRequest";
    /**
     * Radio value for rejecting the request in the single-user "Update" path.
     */
    public static final String RADIO_REJECT_REQUEST = "rejectRequest";

    /**
     * Handle membership requests
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse)
            throws RBACPermissionDeniedException {

        // Stays null when nothing was submitted, so the forward below goes to the admin list.
        String returnTo = null;
        // Non-null means the project context is kept when returning to the user's own page.
        String keepProject = null;
        // check is action is requested
        if (isSubmitted()) {
            // The cast requires the mapping for this action to use
            // MembershipRequestObjectSelectionForm.
            MembershipRequestObjectSelectionForm form =
                (MembershipRequestObjectSelectionForm)actionForm;
            // list of selected objects for on which action
            // is invoke
            String[] selectedUsers =
                ListSelectUtil.getSelectedItems(httpServletRequest);
            
            // The same comment is sent with every request processed in this submission.
            String comment = form.getComment();
            String projectRequest = form.getProjectRequest();
            returnTo = form.getReturnTo();
            keepProject = form.getKeepProject();
            // Holds the user currently being processed, so success and error messages name the
            // right user.
            String selectedUser = null;

            // Runs before any request is approved or rejected; it applies to both the single-user
            // and the multi-select path.
            AccessControl.checkPermission( httpServletRequest, ProjectType.CATEGORY_ADMIN.ADMIN );
            
            // Adds a request-type segment to the success message key: requestType "add" gives
            // "user_membership.message.add.approve.success", and a missing or unknown type gives
            // "user_membership.message.approve.success".
            String messageInfix = "";
            String requestType = httpServletRequest.getParameter("requestType");
            if ("add".equals(requestType)) {
                messageInfix = ".add";
            }
            else if ("remove".equals(requestType)) {
                messageInfix = ".remove";
            }
            // A null or empty selection switches to the single-user path, which acts on the
            // username held in the session.
            if ((selectedUsers == null) || (selectedUsers.length == 0)) {
                // The username is read from the session attribute "username", not from the form.
                selectedUser = (String)httpServletRequest.getSession().getAttribute("username");
                // Only the "Update" button acts in this path; any other button value leaves the
                // request unchanged and the form is not reset.
                if (getSubmittedValue().equals("Update")) {
                    try {
                        // check if approve request is requested
                        if (projectRequest.equals(RADIO_APPROVE_REQUEST)) {
                            // method for approving request
                            getCoreService().approveProjectMembershipRequest(
                                    getProjectKey(),
                                    selectedUser,
                                    comment,
                                    new UserSessionKey[] {getSessionKey()});

                            // The success message key includes the infix and names the user, for
                            // example "user_membership.message.remove.approve.success".
                            SessionMessages.addSessionMessage(httpServletRequest,
                                    "sfmain",
                                    "user_membership.message" + messageInfix + ".approve.success",
                                    selectedUser);
                        }
                        // check if reject request is requested
                        else if (projectRequest.equals(RADIO_REJECT_REQUEST)) {
                            // method for rejecting request
                            getCoreService().rejectProjectMembershipRequest(
                                    getProjectKey(),
                                    selectedUser,
                                    comment,
                                    new UserSessionKey[] {getSessionKey()});

                            SessionMessages.addSessionMessage(httpServletRequest,
                                    "sfmain",
                                    "user_membership.message" + messageInfix + ".reject.success",
                                    selectedUser);
                        }
                    }
                    catch (InvalidUsernameException e) {
                        // An invalid username and a missing object both produce the same error
                        // message naming the user.
                        SessionMessages.addSessionMessage(httpServletRequest,
                                "sfmain",
                                "user_membership.message.request.error",
                                selectedUser);
                    }
                    catch (NoSuchObjectException e) {
                        SessionMessages.addSessionMessage(httpServletRequest,
                                "sfmain",
                                "user_membership.message.request.error",
                                selectedUser);
                    }
                    catch (AbortEventException e) {
                        // The text of the aborted event is shown to the user under the common
                        // "error.abort-event" message.
                        String error = UiUtil.getErrorStringFromEventException(e);
                        SessionMessages.addSessionMessage(httpServletRequest, "common", "error.abort-event", error);
                    }
                    
                    // Reset form
                    form.reset(actionMapping, httpServletRequest);                      
                }
            } else {

            // Each selected user is processed on its own, and each caught failure only adds a
            // message, so one failure does not block the rest.
            for (int i = 0; i < selectedUsers.length; i++) {
                selectedUser = selectedUsers[i];
                try {
                    // The button value is checked again for each user; "Approve" and "Reject" are
                    // the only values accepted.
                    if (getSubmittedValue().equals( "Approve" )) {
                        // method for approving request
                        getCoreService().approveProjectMembershipRequest(
                                getProjectKey(),
                                selectedUser,
                                comment,
                                new UserSessionKey[] {getSessionKey()});

                        SessionMessages.addSessionMessage(httpServletRequest,
                                "sfmain",
                                "user_membership.message" + messageInfix + ".approve.success",
                                selectedUser);
                    }
                    else if (getSubmittedValue().equals( "Reject" ) ){
                        // method for rejecting request
                        getCoreService().rejectProjectMembershipRequest(
                                getProjectKey(),
                                selectedUser,
                                comment,
                                new UserSessionKey[] {getSessionKey()});

                        SessionMessages.addSessionMessage(httpServletRequest,
                                "sfmain",
                                "user_membership.message" + messageInfix + ".reject.success",
                                selectedUser);
                    }
                    else {
                        // An unrecognised button value is not caught by the handlers below, so it
                        // ends the whole action on the first selected user.
                        throw new SfSystemException();
                    }
                }
                catch (InvalidUsernameException e) {
                    // A failed lookup for this user is reported, and the loop continues with the
                    // next selected user.
                    SessionMessages.addSessionMessage(httpServletRequest,
                            "sfmain",
                            "user_membership.message.request.error",
                            selectedUser);
                }
                catch (NoSuchObjectException e) {
                    SessionMessages.addSessionMessage(httpServletRequest,
                            "sfmain",
                            "user_membership.message.request.error",
                            selectedUser);
                }
                catch (AbortEventException e) {
                    // An aborted event is reported with its error text, and the loop moves on to
                    // the next user.
                    String error = UiUtil.getErrorStringFromEventException(e);
                    SessionMessages.addSessionMessage(httpServletRequest, "common", "error.abort-event", error);
                }
            }
            
            // remove selections for the specified objects
            form.setSelectedObjects(null);
            }

        }
        // forward action
        HashMap paramMap = new HashMap();
        // check where to redirect request
        if (returnTo != null && returnTo.equals("myPage")) {
            // When returning to the user's own page without keepProject, the current project path
            // is cleared.
            if(keepProject == null){
                // reset project
               RequestProcessor.setProjectPath( httpServletRequest, null );
            }
            // Opens the "myApproval" tab on the user's own page.
            paramMap.put("selectedTab", "myApproval");
            return findForward(actionMapping, "my_page", paramMap);
        }
        else {
            // Default target, also used when nothing was submitted; it opens the "pendingMembers"
            // tab of the admin list.
            paramMap.put("selectedTab", "pendingMembers");
            return findForward(actionMapping, "admin_list", paramMap);
        }
    }
}
