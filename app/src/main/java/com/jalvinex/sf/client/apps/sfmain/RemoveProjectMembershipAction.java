/*
 * Removes the users selected in a membership list from the current project or project group, after
 * one permission check that covers the whole batch. Each user is removed in a separate call, so a
 * failure for one user adds an error message and the loop moves on to the next. The names that
 * were removed are joined into one success message. When no exception escapes, the method ends by
 * forwarding to the user membership page with its members tab selected.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.RemoveOnlyProjectAdminException;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Remove members from a given project.
 */
public class RemoveProjectMembershipAction extends AbstractAction
{

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response) throws InvalidPathException,
            InvalidUsernameException, RBACPermissionDeniedException, NoSuchObjectException
    {
        // in hosted mode only users with global edit permission may remove members
        if (isHostedMode() && !hasGlobalEditPermission())
            throw new RBACPermissionDeniedException();
        
        // Without a submit, nothing is removed and the method only forwards back to the membership
        // page.
        if (isSubmitted())
        {
            String[] selectedUsersList = ListSelectUtil.getSelectedItems(request);
            String separator = "";
            StringBuilder selectedUsers = new StringBuilder();
            // Project groups require the general admin permission on the project path, while
            // projects require the manage-membership permission. A failed check throws before any
            // user is removed.
            if (RequestUtil.isProjectGroup(request))
                checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
            else
                AccessControl.checkPermission(request, ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP);
            // Each user is removed separately, so one failure does not undo or stop the others.
            // The separator is empty only before the first success, so if users a, b and c are
            // selected and b fails, the message names "a, c".
            for (int i = 0; i < selectedUsersList.length; i++)
            {
                try
                {
                    getCoreService().removeProjectMember(getProjectKey(), selectedUsersList[i], new UserSessionKey[] {getSessionKey()});
                    selectedUsers.append(separator);
                    selectedUsers.append(selectedUsersList[i]);
                    separator = ", ";
                }
                catch (RemoveOnlyProjectAdminException e)
                {
                    // Removing the last project admin is refused; that user is left out of the
                    // success list and an error message is shown instead.
                    SessionMessages.addSessionMessage(request, "error.removeOnlyProjectAdmin");
                }
                catch (AbortEventException e)
                {
                    // An event handler that aborts the removal supplies its own reason, which is
                    // shown in the abort-event message.
                    String error = UiUtil.getErrorStringFromEventException(e);
                    SessionMessages.addSessionMessage(request, "common", "error.abort-event", error);
                }
            }
            // The success message is added on every submit. If every removal failed, the joined
            // names are an empty string.
            if (RequestUtil.isProjectGroup(request))
                SessionMessages.addSessionMessage(request, "sfmain",
                    "user_membership.message.removedMemberProjectGroup.success", selectedUsers.toString());
            else
                SessionMessages.addSessionMessage(request, "sfmain",
                    "user_membership.message.removedMember.success", selectedUsers.toString());
        }
        // The parameter map tells findForward to open the user membership page on its project
        // members tab.
        Map params = new HashMap();
        params.put("selectedTab", "projectMembers");
        return findForward(mapping, "userMembership", params);
    }

}
