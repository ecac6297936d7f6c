/*
 * Adds selected users to a group and then redirects to the group list. Viewing needs the VIEW
 * permission. Only when the form is submitted does it also need ADD_USER, split the
 * comma-separated user ids, resolve each id to a username through the user service, and call the
 * group service with those usernames. A success or "no users selected" message is stored in the
 * session. Every path ends at the "list" forward, which carries returnUrlKey so the target page
 * can return to its caller.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.group.service.GroupService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.group.IlLegalGroupMemberAddException;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that is responsible for adding users to a group.
 */
public class AddUsersToGroupAction
        extends ViewGroupAction
{

    /**
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
     *     org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
     *     javax.servlet.http.HttpServletResponse)
     * @throws NoSuchObjectException
     * @throws RBACPermissionDeniedException
     * @throws IlLegalGroupMemberAddException
     */
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException, IlLegalGroupMemberAddException
    {
        // Check whether user has the permission to view "people in group"
        checkGeneralSiteWidePermission(GroupType.CATEGORY_VIEW.VIEW);
        // Exposes whether the user holds the general EDIT group permission to the page. This runs
        // before the submit check, so it happens on plain views too.
        AccessControl.populateSiteWidePermissionMapGeneral(request, GroupType.CATEGORY_EDIT.EDIT);

        // Inherited from ViewGroupAction and called on every request before any submit handling.
        setGroupInfo(request);

        Map params = new HashMap();
        // The incoming returnUrlKey is passed through unchanged as a forward parameter, so a
        // missing parameter is passed as null.
        params.put("returnUrlKey", request.getParameter("returnUrlKey"));

        // ADD_USER is checked only inside this branch, so a user with only VIEW can still load the
        // page.
        if (isSubmitted()) {
            // Check whether user has user add permission to add users to current group
            checkGeneralSiteWidePermission(GroupType.CATEGORY_EDIT.ADD_USER);

            AddGroupMembersForm form = (AddGroupMembersForm) actionForm;

            GroupService groupService = ServiceUtil.getGroupService();
            UserSessionKey sessionKey = getSessionKey();

            // Null and "" both take the else branch and produce the "no users selected" message.
            if (StringUtils.isNotEmpty(form.getGroupMembers())) {
                //we have to split the user id's of the group members
                String[] userIds = form.getGroupMembers().split(",");

                // split never returns null, but a value such as "," splits into a zero-length
                // array, so this case does nothing and adds no message.
                if (userIds != null && userIds.length > 0) {
                    // addGroupMembers() takes usernames, so look up the username of each user id
                    int usersCount = userIds.length;
                    List usersToAdd = new ArrayList(usersCount);
                    // Each id is looked up one at a time, so an exception for any id stops the
                    // loop before the group is changed.
                    for (int i = 0; i <= usersCount - 1; i++) {
                        usersToAdd.add(getUserService().getUsername(userIds[i], new UserSessionKey[]{sessionKey}));
                    }

                    GroupKey group = new GroupKey(form.getGroupId());
                    try {
                        // All resolved usernames go in a single call. For "u1,u2", usersToAdd
                        // holds the two usernames in input order.
                        groupService.addGroupMembers(group, usersToAdd, new UserSessionKey[]{sessionKey});
                        SessionMessages.addSessionMessage(request,
                                new BundledActionMessage("AddUserToGroup.success", "global"));
                    }
                    catch (InvalidUsernameException e) {
                        // An invalid username is rethrown as an unchecked system exception, so the
                        // forward below is not reached. The other declared exceptions propagate as
                        // they are.
                        throw new SfSystemException(e);
                    }
                }
            }
            else {
                SessionMessages.addSessionMessage(request, "error.no_users_selected");
            }
        }
        return findForward(actionMapping, "list", params);
    }

    /**
     * @see com.jalvinex.sf.client.struts.dialog.AbstractDialogAction#getRequestedObjectType()
     */
    protected ObjectType getRequestedObjectType()
    {
        // Returns the group object type for the dialog framework.
        return GroupType.getType();
    }
}
