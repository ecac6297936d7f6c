/*
 * Approves or rejects the project requests a site administrator selected on the pending projects
 * list, then forwards back to that list's pending tab. Viewing needs the site-wide project view
 * permission, and submitting also needs site-wide project administration. Each request's data is
 * loaded first so its title and name can appear in that request's message. Most failures for one
 * request become session messages and the loop moves on to the next. A BadParameterException
 * instead ends the whole batch. Approval passes the request's template id and enables an
 * orchestrate component on the new project.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidRequestStateException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ObjectUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.BadParameterException;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectRequestDO;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppPrefixAlreadyExistsException;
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
 * An action for approving or rejecting project requests.
 *
 */
public class HandleProjectRequestsAction extends AbstractAction {

    /**
     * Passed as the comment text on every approval and rejection made from this bulk action.
     */
    private static final String BULK_ACTION_COMMENT = "BULK_ACTION_COMMENT";

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                          HttpServletResponse response) throws RBACPermissionDeniedException {

        UserSessionKey sessionKey = getSessionKey();
        String submitMode = getSubmittedValue();

        // Prevent users, not in the site admin group, from seeing this action.
        checkGeneralSiteWidePermission(ProjectType.CATEGORY_VIEW.VIEW);

        if (isSubmitted()) {
            // Prevent users, not in the site admin group, from using this action.
            checkGeneralSiteWidePermission(ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN);

            // Requests are handled, and their messages queued, in the order this returns.
            String[] selectedRequests = ListSelectUtil.getSortedSelectedItems(request, "rqst");
            // Declared outside the loop and overwritten by each approval; it is only read right
            // after the approval that set it.
            ProjectDO projectDO = null;

            for (int i = 0; i < selectedRequests.length; i++) {
                RequestKey requestKey = new RequestKey(selectedRequests[i]);

                try {
                    // Loaded before acting so the title and name are available to both success and
                    // error messages. A NoSuchObjectException here, or from the calls below,
                    // reaches the outer catch, which has no title to report.
                    ProjectRequestDO requestDO = getCoreService().getProjectRequestData(requestKey,
                            new UserSessionKey[]{sessionKey});

                    try {
                        // Compared case-sensitively against "Approve" and "Reject"; any other
                        // value skips the request silently.
                        if (submitMode.equals("Approve")) {
                            projectDO = getCoreService().approveProjectRequest(requestKey,
                                    BULK_ACTION_COMMENT,
                                    requestDO.getTemplateId(),
                                    new UserSessionKey[]{sessionKey});
                            // Runs only after approval returns a project, so a failed approval
                            // never reaches it.
                            ObjectUtil.enableOrchestrateComponent(projectDO, request);
                            SessionMessages.addSessionMessage(request, "sfmain", "list_projects_admin.message.approve.success",
                                    requestDO.getTitle());

                        }
                        else if (submitMode.equals("Reject")) {
                            getCoreService().rejectProjectRequest(requestKey,
                                    BULK_ACTION_COMMENT,
                                    new UserSessionKey[]{sessionKey});
                            SessionMessages.addSessionMessage(request, "sfmain", "list_projects_admin.message.reject.success",
                                    requestDO.getTitle());

                        }
                    }
                    catch (ApplicationTemplatingException e) {
                        // Example: for a message "setup failed java.rmi.RemoteException: template
                        // error", the marker is found and the text after it, " template error"
                        // (leading space kept), is shown under the integrated app template key.
                        // Without the marker, the full message goes under the abort-event key.
                        String errMsg = e.getMessage();
                        String exceptionStr = "java.rmi.RemoteException:";
                        int errIndex = errMsg.indexOf(exceptionStr);
                        // The prefix-exists case is tested first and gets its own message carrying
                        // the title and the full exception message.
                        if ((Object) e instanceof IntegratedAppPrefixAlreadyExistsException) {
                            SessionMessages.addSessionMessage(request, "global", "error.integrated.app.prefix.exists",
                                    new Object[]{requestDO.getTitle(), e.getMessage()});
                        }
                        else {
                            if (errIndex != -1) {
                                errMsg = errMsg.substring(errIndex + exceptionStr.length());
                                SessionMessages.addSessionMessage(request, "global", "error.integrated-app-template",
                                        errMsg);
                            }
                            else {
                                SessionMessages.addSessionMessage(request, "common", "error.abort-event",
                                        errMsg);
                            }
                        }
                    }
                    catch (InvalidRequestStateException e) {
                        SessionMessages.addSessionMessage(request, "sfmain", "list_projects_admin.message.invalidRequestState.error",
                                requestDO.getTitle());
                    }
                    catch (ObjectAlreadyExistsException e) {
                        // This form names no bundle and passes both the request's title and its
                        // name as arguments.
                        SessionMessages.addSessionMessage(request, "list_projects_admin.message.alreadyExists.error",
                                new Object[]{requestDO.getTitle(),
                                             requestDO.getName()});
                    }
                    catch (BadParameterException e) {
                        // Rethrowing leaves the loop, so requests already handled in this batch
                        // stay approved or rejected and the remaining ones are not processed.
                        throw new SfSystemException(e);
                    }
                    catch (InvalidNameException e) {
                        SessionMessages.addSessionMessage(request, "list_projects_admin.message.invalidName.error",
                                new Object[]{requestDO.getName()});
                    }
                    catch (AbortEventException e) {
                        // Event aborts are reported with text taken from the event exception.
                        String errorString = UiUtil.getErrorStringFromEventException(e);
                        SessionMessages.addSessionMessage(request, "common", "error.abort-event", errorString);
                    }

                }
                catch (NoSuchObjectException e) {
                    // Reached when the request is missing or a call inside throws it. The message
                    // carries no title because the request data may never have loaded.
                    SessionMessages.addSessionMessage(request, "sfmain", "list_projects_admin.message.noSuchObject.error");
                }
            }
        }

        // Reached both after a submission and on a plain view; the tab parameter selects the
        // pending projects tab on the admin list.
        HashMap paramMap = new HashMap();
        paramMap.put("selectedTab", "pendingProjects");
        return findForward(actionMapping, "listProjectsAdmin", paramMap);
    }
}
