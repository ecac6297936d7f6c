/*
 * Shows a group and, when the form is submitted with the Remove button, removes the selected users
 * from it. It reuses ViewGroupAction's setGroupInfo to place the group data on the request before
 * any removal. The selected user ids become usernames one at a time, and then the whole list goes
 * to the group service in a single call. Every path ends at the "list" forward, and a session
 * message reports either success or an empty selection.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.group.service.GroupService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RemoveUsersFromGroupAction extends ViewGroupAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping,
                                                    ActionForm actionForm,
                                                    HttpServletRequest request,
                                                    HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException {
        String returnUrlKey = request.getParameter("returnUrlKey");
        // Only a non-empty value is copied to a request attribute, so the view sees either a real
        // key or none.
        if (!StringUtil.isEmpty(returnUrlKey)) {
            request.setAttribute("returnUrlKey", returnUrlKey);
        }
        checkGeneralSiteWidePermission(GroupType.CATEGORY_VIEW.VIEW);
        // Fills the request's permission map so the view can tell whether group editing is
        // allowed.
        AccessControl.populateSiteWidePermissionMapGeneral(request, GroupType.CATEGORY_EDIT.EDIT);
        setGroupInfo(request);
        GroupService groupService = ServiceUtil.getGroupService();
        UserSessionKey sessionKey = getSessionKey();
        // The constant is compared first, so a null submitted value is simply no match.
        if (isSubmitted() && "Remove".equals(getSubmittedValue())) {
            // Removal needs REMOVE_USER permission on top of the VIEW check above, and only when
            // the Remove button was used.
            checkGeneralSiteWidePermission(GroupType.CATEGORY_EDIT.REMOVE_USER);
            // The key comes from the raw "groupId" parameter, while setGroupInfo resolves its
            // group through RequestUtil.getViewedGroupKey.
            GroupKey group = new GroupKey(request.getParameter("groupId"));
            String[] userIds = ListSelectUtil.getSelectedItems(request);
            // A null or zero-length selection adds an error message and makes no service call.
            if ((userIds != null) && (userIds.length > 0)) {
                try {
                    List removeUsers = new ArrayList();
                    for (int i = 0; i <= userIds.length - 1; i++) {
                        // One user service lookup per selected id, so three ids make three lookups
                        // before the single removeGroupMembers call.
                        removeUsers.add(getUserService().getUsername(userIds[i], new UserSessionKey[]{sessionKey}));
                    }
                    groupService.removeGroupMembers(group, removeUsers, new UserSessionKey[]{sessionKey});
                    SessionMessages.addSessionMessage(request, new BundledActionMessage("RemoveUserFromGroup.success", "global"));
                } catch (InvalidUsernameException e) {
                    // An invalid username is rethrown as a system exception, so no members are
                    // removed and no success message is added.
                    throw new SfSystemException(e);
                }
            } else {
                SessionMessages.addSessionMessage(request, "error.no_users_selected");
            }
        }
        return findForward(mapping, "list");
    }
    
    @Override
    protected ObjectType getRequestedObjectType() {
        // Tells the base class that this action works on the group object type.
        return GroupType.getType();
    }

}
