/*
 * Deletes the groups selected on a list page after the site-wide group delete permission check. On
 * submission each selected id becomes a GroupKey, the group's full name is read, the group is
 * deleted, and a success message naming it is queued. Every request that passes the check ends at
 * the "list" forward.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.common.exceptions.IllegalUserModificationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.group.service.GroupService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Delete an existing group.
 */
public class DeleteGroupsAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException, IllegalUserModificationException {
        // Check for proper permissions.
        checkGeneralSiteWidePermission(GroupType.CATEGORY_DELETE.DELETE);

        ActionErrors errors = new ActionErrors();
        UserSessionKey sessionKey = getSessionKey();
        GroupService groupService = ServiceUtil.getGroupService();

        if (isSubmitted()) {
            // Ids are processed in order. If a lookup or delete throws partway, groups already
            // deleted stay deleted, their messages stay queued, and later ids are not attempted.
            String[] groupIds = ListSelectUtil.getSelectedItems(request);
            String messageKey = null;
            // The same message key is used for every group; only the full-name argument differs.
            messageKey = "delete_groups_admin.message.removed.success";
            for (int i = 0; i < groupIds.length; i++) {
                String groupId = groupIds[i];
                GroupKey groupKey = new GroupKey(groupId);
                // The name is read before deleteGroup so the success message can still name the
                // group once it is gone.
                String fullName = groupService.getGroupData(groupKey, new UserSessionKey[] {sessionKey}).getFullName();
                groupService.deleteGroup(groupKey, new UserSessionKey[] {sessionKey});
                // Queued in the session under "global", one message per deleted group.
                SessionMessages.addSessionMessage(request, "global", messageKey, fullName);
            }
        }
        return findForward(actionMapping, "list");
    }
}
